/*
 * A tab bar item inflated from views_tab_icon, with an icon, a title and a badge. setIconChecked
 * switches between the stored checked and unchecked icon resources, and setBadgeValue sets the
 * badge text. Only the four-argument constructor sets the title and icon ids. The XML constructor
 * leaves both ids at 0 and finds the icon view lazily.
 */
package com.cyvavo.vipcard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvavo.vipcard.R;

public class TabIcon extends LinearLayout {
    private LayoutInflater _Inflater = null;
    private ImageView _IconView = null;
    private TextView _BadgeView = null;
    private TextView _Title = null;

    /**
     * Drawable resource ids chosen by setIconChecked; they stay 0 when the view is built from XML.
     */
    private int _CheckIcon = 0;
    private int _UncheckIcon = 0;

    public TabIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        _Inflater = LayoutInflater.from(context);
        _Inflater.inflate(R.layout.views_tab_icon, this, true);
        _BadgeView = (TextView) findViewById(R.id.badge);
        // The badge always starts with empty text.
        _BadgeView.setText("");
    }

    public TabIcon(Context context, String title, int uncheckIcon, int checkIcon) {
        super(context);

        _Inflater = LayoutInflater.from(context);
        _Inflater.inflate(R.layout.views_tab_icon, this, true);

        _BadgeView = (TextView) findViewById(R.id.badge);
        _BadgeView.setText("");

        _IconView = (ImageView)findViewById(R.id.tab_item_icon);
        _IconView.setImageResource(uncheckIcon);

        _Title = (TextView)findViewById(R.id.tab_icon_title);
        _Title.setText(title);

        _UncheckIcon = uncheckIcon;
        _CheckIcon = checkIcon;
    }

    /**
     * The lookup is lazy because the XML constructor never assigns _IconView; without it,
     * setIconChecked would fail on views built from layouts.
     */
    private ImageView IconView() {
        if (_IconView == null) {
            _IconView = (ImageView) findViewById(R.id.tab_item_icon);
        }
        return _IconView;
    }

    public void setBadgeValue(String value){
        // Null and empty values both become "", so the badge view never receives null.
        if(value !=null && value.length() >0){
            _BadgeView.setText(value);
        }else{
            _BadgeView.setText("");
        }

    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
    }

    public void setIconChecked(boolean bChecked) {

        if (bChecked) {

            IconView().setImageResource(_CheckIcon);

        } else {

            IconView().setImageResource(_UncheckIcon);
        }
    }
}
