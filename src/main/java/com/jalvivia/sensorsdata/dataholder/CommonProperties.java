/*
 * Mutable bean holding a guest id and a user id; the tests expect set fields to override caller
 * properties of the same name, while null fields leave them alone.
 */
package com.jalvivia.sensorsdata.dataholder;

/**
 * sensorsdata 公共属性，非null字段作为事件属性发送。
 */
public class CommonProperties {

    private String guestId;

    private Long userId;

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
