/*
 * Wraps the shared SensorsDataAPI client. It builds the client once at startup from the configured
 * server URL and project, shuts it down when the bean is destroyed, and forwards track, sign-up
 * and profile calls to it. Each call is skipped when the distinct id is blank, and SDK errors are
 * logged instead of thrown. Map-based calls first pass through decorateProperties, which drops
 * null values and merges in the current thread's CommonProperties, so the holder must be set on
 * the same thread beforehand for those fields to appear.
 */
package com.jalvivia.sensorsdata.util;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfig;
import com.jalvivia.common.utils.JSONUtils;
import com.jalvivia.log.factory.LogFactory;
import com.jalvivia.log.interfaces.Log;
import com.jalvivia.sensorsdata.dataholder.CommonProperties;
import com.jalvivia.sensorsdata.dataholder.SensorsDataCommonHolder;
import com.sensorsdata.analytics.javasdk.SensorsDataAPI;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SensorsDataService implements InitializingBean {

    private Log LOGGER = LogFactory.getLog(SensorsDataService.class);

    /**
     * Separate named logger that gets a JSON copy of each track event the SDK accepted.
     */
    private Logger eventLogger = LoggerFactory.getLogger("SENSORS_DATA_LOGGER");

    @ApolloConfig("001.FQGJ_PUBLIC")
    private Config publicConfig;

    @Autowired
    private SensorsDataCommonHolder sensorsDataCommonHolder;

    /**
     * Spring calls this after injection, so publicConfig is set here; the shared instance must
     * exist before any other method calls sharedInstance.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        String url  = publicConfig.getProperty("sensors.url", "");

        // A non-blank project is added as a query parameter: url base and project p give
        // base?project=p. A blank project leaves the URL unchanged.
        if(StringUtils.isNotBlank(publicConfig.getProperty("sensors.project", ""))){
            System.out.println("sensors_data:"+ publicConfig.getProperty("sensors.project", ""));
            url += "?project="+ publicConfig.getProperty("sensors.project", "");
        }

        // Creates the process-wide client that every other method reaches through sharedInstance.
        SensorsDataAPI.sharedInstanceWithServerURL(url, SensorsDataAPI.DebugMode.DEBUG_OFF);

    }

    @PreDestroy
    public void destroy() throws Exception {
        // Shuts down the shared client built in afterPropertiesSet when the bean is destroyed.
        SensorsDataAPI.sharedInstance().shutdown();
    }

    /**
     * 事件追踪
     *
     * @param distinctId   用户唯一身份标识
     * @param eventName 事件名称
     * @param properties 属性
     */
    public void track(String distinctId, String eventName, Map<String, Object> properties) {
        // A blank id identifies no one, so the event is dropped without logging.
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        // Common properties are merged here and replace caller keys with the same name.
        properties = decorateProperties(properties);
        // Every exception is caught and logged, so tracking never fails the caller. The event log
        // line is written only after the SDK call has returned.
        try {
            SensorsDataAPI.sharedInstance().track(distinctId, eventName, properties);
            eventLogger.info("track message:{},distinctId:{},properties:{}.", eventName,distinctId,JSONUtils.obj2json(properties));
        } catch (Exception e) {
            LOGGER.error("track message error", e);
        }
    }

    /**
     * 注册事件追踪
     *
     * @param distinctId   用户唯一身份标识
     * @param originDistinctId 原始身份标识，为空时取distinctId
     * @param properties 属性
     */
    public void trackSignUp(String distinctId,String originDistinctId, Map<String, Object> properties) {
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        // isEmpty is used, not isBlank, so a whitespace-only original id is passed through
        // unchanged.
        if(StringUtils.isEmpty(originDistinctId)){
            originDistinctId = distinctId;
        }
        properties = decorateProperties(properties);
        try {
            SensorsDataAPI.sharedInstance().trackSignUp(distinctId,originDistinctId, properties);
        } catch (InvalidArgumentException e) {
            LOGGER.error("track message error", e);
        }
    }

    /**
     * 用户属性,关联事件追踪
     *
     * @param distinctId
     * @param properties
     */
    public void profileSet(String distinctId, Map<String, Object> properties) {
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        properties = decorateProperties(properties);
        try {
            SensorsDataAPI.sharedInstance().profileSet(distinctId, properties);
        } catch (InvalidArgumentException e) {
            LOGGER.error("profile message error",e);
        }
    }

    /**
     * 用户属性,关联事件追踪
     *
     * @param distinctId
     * @param property
     * @param value
     */
    public void profileSet(String distinctId, String property, Object value) {
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        // The single-property form skips decorateProperties, so no common properties are added.
        try {
            SensorsDataAPI.sharedInstance().profileSet(distinctId, property, value);
        } catch (InvalidArgumentException e) {
            LOGGER.error("profile message error",e);
        }
    }

    /**
     * 更新属性，属性只有第一次时被设置，以后再被设置的时候会被忽略
     *
     * @param distinctId
     * @param properties
     */
    public void profileSetOnce(String distinctId, Map<String, Object> properties) {
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        properties = decorateProperties(properties);
        try {
            SensorsDataAPI.sharedInstance().profileSetOnce(distinctId, properties);
        } catch (InvalidArgumentException e) {
            LOGGER.error("profile message error",e);
        }

    }

    /**
     * 更新属性，属性只有第一次时被设置，以后再被设置的时候会被忽略
     *
     * @param distinctId
     * @param property
     * @param value
     */
    public void profileSetOnce(String distinctId, String property, Object value) {
        if (StringUtils.isBlank(distinctId)) {
            return;
        }
        try {
            SensorsDataAPI.sharedInstance().profileSetOnce(distinctId, property, value);
        } catch (InvalidArgumentException e) {
            LOGGER.error("profile message error",e);
        }

    }

    /**
     * Changes the caller's map in place when one is given, so the caller sees nulls removed and
     * common fields added; a null input gets a new map.
     */
    private Map<String, Object> decorateProperties(Map<String, Object> properties) {
        if(properties == null){
            properties = new HashMap<String,Object>();
        }
        //过滤null值
        List<String> needRemoveKeys = new LinkedList<String>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getValue() == null) {
                needRemoveKeys.add(entry.getKey());
            }
        }
        for (String needRemoveKey : needRemoveKeys) {
            properties.remove(needRemoveKey);
        }

        //加上通用属性
        CommonProperties commonProperties = sensorsDataCommonHolder.get();
        if(commonProperties != null){
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // NON_NULL leaves out unset CommonProperties fields, so they add no null values
                // and do not overwrite caller values.
                objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                Map<String, Object> commonHashMap = JSONUtils.json2map(objectMapper.writeValueAsString(commonProperties));

                // Common values replace caller values with the same key: a caller k=1 and a common
                // k=2 give k=2.
                for (Map.Entry<String,Object> entry : commonHashMap.entrySet()) {
                    properties.put(entry.getKey(),entry.getValue());
                }

            }catch (Exception e){
                // On a conversion failure the null-filtered map is returned without common fields.
                LOGGER.error("sensors data transfer error:",e);
            }
        }
        return properties;
    }

}
