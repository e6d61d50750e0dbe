package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

/**
 * 딥링크 경로 하나를 처리하는 세그먼트: 쿼리를 읽어 요청 객체로 바꾸고 실행한다.<br>
 * Segment handling one deep link path: reads the query, turns it into a request object and runs it.
 */
public interface ISegment {
    Map<String, String> getQueryParameters(Uri uri);

    Object convertQueryToObject(Map<String, String> queryData);

    void execute(Object target, Object objectData, Map<String, String> queryData, OnSegmentCallback callback);
}
