// Stand-in for the shop's trade SDK (Alibaba Baichuan, which can't be had here): see README.md.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Native
}
