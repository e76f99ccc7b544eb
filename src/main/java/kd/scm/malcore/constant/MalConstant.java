package kd.scm.malcore.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants shared by the mall modules.
 */
public final class MalConstant {

    /**
     * File-name suffixes (lower case, with the dot) that count as picture files, for example in a
     * zip of goods pictures.
     */
    public static final List<String> IMG_NAME_LIST = Collections.unmodifiableList(
            Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp"));

    /**
     * The class holds constants only, so it is never instantiated.
     */
    private MalConstant() {
    }
}
