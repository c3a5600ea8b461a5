/*
 * Keeps the common analytics properties for the current thread; the aspect reads them for the user
 * identity and SensorsDataService merges them into decorated events.
 */
package com.jalvivia.sensorsdata.dataholder;

import org.springframework.stereotype.Component;

/**
 * sensorsdata 公共属性holder，按线程保存公共属性。
 *
 */
@Component
public class SensorsDataCommonHolder {

    /**
     * Static, so all instances share one slot per thread; a value stays until remove is called on
     * that same thread.
     */
    public static ThreadLocal<CommonProperties> commonPropertiesThreadLocal = new ThreadLocal<>();

    public void set(CommonProperties commonProperties){
        commonPropertiesThreadLocal.set(commonProperties);
    }

    public CommonProperties get(){
        return commonPropertiesThreadLocal.get();
    }

    public void remove(){
        commonPropertiesThreadLocal.remove();
    }
}
