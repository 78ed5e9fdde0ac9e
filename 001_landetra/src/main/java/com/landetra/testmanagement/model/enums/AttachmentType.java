/*
 * Enumerates attachment kinds, each with a fixed integer code. Either the code or the lowercase
 * constant name resolves back to a constant through two maps filled once at class initialization.
 */
package com.landetra.testmanagement.model.enums;

import java.util.HashMap;
import java.util.Map;

public enum AttachmentType {
    TEST_STEP(1),
    TEST_RESULT(2),
    FOLDER(3),
    PLAN(4);

    private static Map<Integer, AttachmentType> intMap = new HashMap<>();

    private static Map<String, AttachmentType> strMap = new HashMap<>();

    int integerRepresentation;

    AttachmentType(int inNum) {
        integerRepresentation = inNum;
    }

    public int getAttachmentTypeInt() {
        return integerRepresentation;
    }

    public String toLowercaseString() {
        return this.toString().toLowerCase();
    }

    static {
        for (AttachmentType atype : AttachmentType.values()) {
            intMap.put(atype.integerRepresentation, atype);
            strMap.put(atype.toLowercaseString(), atype);
        }
    }

    /**
     * Returns null for an unknown code: for example 3 gives FOLDER, but 5 gives null.
     */
    public static AttachmentType getAttachmentType(int input) {
        return intMap.get(input);
    }

    /**
     * The lookup is case-sensitive on the lowercase name: "test_step" gives TEST_STEP, but
     * "TEST_STEP" gives null.
     */
    public static AttachmentType getAttachmentType(String input) {
        return strMap.get(input);
    }
}
