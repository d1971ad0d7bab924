/*
 * mapRegion returns "香港" only for that exact input and "澳门" for anything else, including null.
 * isPingxiaoSeries accepts exactly five series codes.
 */
package app;

public abstract class RegionHelper {
    public static String mapRegion(String region) {
        return "香港".equals(region) ? "香港" : "澳门";
    }

    public static boolean isPingxiaoSeries(String series) {
        return "pingxiao".equals(series) || "lianxiao2".equals(series) || "lianxiao3".equals(series) || "lianxiao4".equals(series) || "lianxiao5".equals(series);
    }
}
