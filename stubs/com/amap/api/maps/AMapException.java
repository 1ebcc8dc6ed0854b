// Stand-in for the AMap navigation SDK (not served by Maven Central): its checked exception.
package com.amap.api.maps;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
