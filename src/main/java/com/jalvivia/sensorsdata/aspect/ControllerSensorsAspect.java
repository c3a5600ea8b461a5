/*
 * Sends an analytics event after any controller method marked with ControllerSensorsEvent returns
 * normally. doAfter reads the response code and message from an ApiResponse result, picks the user
 * identity from the current thread's common properties, and passes both to
 * SensorsDataService.track. Nothing is sent when that thread holds no properties.
 */
package com.jalvivia.sensorsdata.aspect;

import com.jalvivia.common.api.ApiResponse;
import com.jalvivia.sensorsdata.dataholder.SensorsDataCommonHolder;
import com.jalvivia.sensorsdata.util.SensorsDataService;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class ControllerSensorsAspect {

    @Autowired
    SensorsDataService sensorsDataService;

    @Autowired
    SensorsDataCommonHolder commonHolder;

    /**
     * Matches annotated methods; doAfter adds a binding of the annotation instance so that its
     * value can be read.
     */
    @Pointcut("@annotation(com.jalvivia.sensorsdata.aspect.ControllerSensorsEvent)")
    public void eventCheck() {
    }

    /**
     * Runs only when the method returns without throwing, so a call that fails raises no event.
     */
    @AfterReturning(value = " eventCheck() && @annotation(sensorsEvent)",returning = "returnValue")
    public void doAfter(Object returnValue,ControllerSensorsEvent sensorsEvent) {
        // When the result is not an ApiResponse, code 0 and an empty message are still sent.
        String message = "";
        int code =0;
        if(returnValue instanceof ApiResponse){
            ApiResponse responseData = (ApiResponse) returnValue;
            code = responseData.getCode();
            message = responseData.getMsg();

        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("response_code",code);
        properties.put("response_mssage",message);
        String eventName = sensorsEvent.value();

        if(commonHolder.get() != null){
            String distinctId = commonHolder.get().getGuestId();
            // A logged-in user replaces the guest id; a null or 0 user id keeps it. For example,
            // userId 0 with guestId g1 is tracked as g1.
            if(commonHolder.get().getUserId() != null && commonHolder.get().getUserId() != 0L){
                distinctId = String.valueOf(commonHolder.get().getUserId());
            }
            sensorsDataService.track(distinctId, eventName, properties);
        }
    }



}
