// Stand-in for the AMap navigation SDK (not served by Maven Central): a model that the plain
// navigator never reports, so it holds nothing.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}
