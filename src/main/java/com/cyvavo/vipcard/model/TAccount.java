package com.cyvavo.vipcard.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The single saved account, id "1". type: 0 SMS code, 1 password, 2 WeChat.
 */
@Table(name = "t_account")
public class TAccount {
    @Column(name = "id", isId = true, autoGen = false)
    private String id;

    @Column(name = "type")
    private int type;

    @Column(name = "user")
    private String user;

    @Column(name = "password")
    private String password;

    @Column(name = "token")
    private String token;

    @Column(name = "auto")
    private int auto;

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    /**
     * True when the account logs in by itself: auto login is on and a token is stored.
     */
    public boolean canSetLogined() {
        return auto == 1 && token != null && !token.isEmpty();
    }
}
