/*
 * Maps one row of the t_tips_version table through xUtils annotations, holding a version text and
 * the x5install flag. The id is not generated, so it must be set through setId before the row is
 * saved.
 */
package com.cyvavo.vipcard.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * x5install records that the once-only TBS resources prompt has been shown.
 */
@Table(name = "t_tips_version")
public class TTipsVersion {
    @Column(name = "id", isId = true, autoGen = false)
    private String id;

    @Column(name = "version")
    private String version;

    @Column(name = "x5install")
    private boolean x5install;

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isX5install() {
        return x5install;
    }

    public void setX5install(boolean x5install) {
        this.x5install = x5install;
    }
}
