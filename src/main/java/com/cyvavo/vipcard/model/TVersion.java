/*
 * Maps one row of the t_version table through xUtils annotations: a caller-set id and an integer
 * version. Since autoGen is false, setId must be called before saving.
 */
package com.cyvavo.vipcard.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "t_version")
public class TVersion {
    @Column(name = "id", isId = true, autoGen = false)
    private String id;

    @Column(name = "version")
    private int version;

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
