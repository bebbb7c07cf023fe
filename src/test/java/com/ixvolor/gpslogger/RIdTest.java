/*
 * Uses reflection to compare every int constant in each nested class of the aapt-generated R with
 * the field of the same name in the hand-written R, collecting every name whose value differs.
 * Types or fields that exist only in the aapt class are skipped.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The hand-written R keeps its ids: aapt must give every resource that exists the same id. */
public class RIdTest {
    @Test
    public void aaptIdsEqualTheHandWrittenOnes() throws Exception {
        List<String> mismatches = new ArrayList<>();
        int compared = 0;
        for (Class<?> aaptType : com.ixvolor.gpslogger.aapt.R.class.getDeclaredClasses()) {
            Class<?> handType;
            try {
                handType = Class.forName(R.class.getName() + "$" + aaptType.getSimpleName());
            } catch (ClassNotFoundException e) {
                // A resource type with no hand-written counterpart is not compared.
                continue;
            }
            for (Field aaptField : aaptType.getFields()) {
                // Only int ids are compared; fields of any other type are passed over.
                if (aaptField.getType() != int.class) continue;
                Field handField;
                try {
                    handField = handType.getField(aaptField.getName());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                compared++;
                if (aaptField.getInt(null) != handField.getInt(null))
                    mismatches.add(aaptType.getSimpleName() + "." + aaptField.getName());
            }
        }
        // Guards against a run where no field matched, which would also leave the mismatch list
        // empty.
        assertTrue(compared > 0);
        assertEquals(new ArrayList<String>(), mismatches);
    }
}
