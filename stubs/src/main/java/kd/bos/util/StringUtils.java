// Stand-in for the host platform: string helpers of the util package.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
