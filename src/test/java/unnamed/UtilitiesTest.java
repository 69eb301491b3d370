/*
 * Checks the small helpers against fixed cases: Base64Encoder against java.util.Base64,
 * ByteArrays.unboxBytes, Pair ordering and equality, ObjectUtils.safeEquals, and the text and
 * immutability of AbstractDiff.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class UtilitiesTest {

    private static Pair pair(Object first, Object second, Object third) {
        // An anonymous Pair whose three getters return the given values, so cases can be built in
        // one call.
        return new Pair() {
            public Object getFirst() { return first; }
            public Object getSecond() { return second; }
            public Object getThird() { return third; }
        };
    }

    @Test
    public void base64EncodeMatchesTheStandardForEveryPaddingAndHighBytes() {
        // Seven bytes with high-bit, 0x7F and zero values. Lengths 0 to 7 cover empty input and
        // all three remainders modulo 3, so no padding, one "=" and two "=" are each compared.
        byte[] data = {(byte) 0xFF, (byte) 0x80, 0x7F, 0x00, (byte) 0xC3, 0x3C, (byte) 0xFE};
        for (int length = 0; length <= data.length; length++) {
            byte[] part = Arrays.copyOf(data, length);
            assertEquals(Base64.getEncoder().encodeToString(part), new String(Base64Encoder.encode(part)));
        }
    }

    @Test
    public void unboxBytesKeepsNullEmptyAndValues() {
        // null stays null, an empty array stays empty, and negative values such as -1 keep their
        // value.
        assertNull(ByteArrays.unboxBytes(null));
        assertEquals(0, ByteArrays.unboxBytes(new Byte[0]).length);
        assertArrayEquals(new byte[] {1, -1, 127}, ByteArrays.unboxBytes(new Byte[] {1, -1, 127}));
    }

    @Test
    public void pairsCompareElementByElementWithArraysByLengthFirstAndNullLeast() {
        // Elements are compared in order. Equal arrays give 0. A shorter array is smaller whatever
        // it holds ({9} < {1,2}), and same-length arrays compare element by element ({1,3} >
        // {1,2}). null is below even an empty array and decides before the third element. Inside
        // arrays, null is below "b", true is above false, and NaN is above 1.0.
        assertEquals(0, pair("a", new int[] {1, 2}, null).compareTo(pair("a", new int[] {1, 2}, null)));
        assertTrue(pair("a", new int[] {9}, null).compareTo(pair("a", new int[] {1, 2}, null)) < 0);
        assertTrue(pair("a", new int[] {1, 3}, null).compareTo(pair("a", new int[] {1, 2}, null)) > 0);
        assertTrue(pair("a", null, "z").compareTo(pair("a", new int[0], "a")) < 0);
        assertTrue(pair("b", null, null).compareTo(pair("a", null, "z")) > 0);
        assertTrue(pair(new String[] {"a", null}, 1, 1).compareTo(pair(new String[] {"a", "b"}, 0, 0)) < 0);
        assertTrue(pair(new boolean[] {true}, 1, 1).compareTo(pair(new boolean[] {false}, 1, 1)) > 0);
        assertTrue(pair(new double[] {Double.NaN}, 1, 1).compareTo(pair(new double[] {1.0}, 1, 1)) > 0);
    }

    @Test
    public void safeEqualsHandlesNulls() {
        assertTrue(ObjectUtils.safeEquals(null, null));
        assertFalse(ObjectUtils.safeEquals("a", null));
        assertFalse(ObjectUtils.safeEquals(null, "a"));
        assertTrue(ObjectUtils.safeEquals("a", new String("a")));
        // Pairs are equal only when every element is equal, and null differs from 2.
        assertTrue(pair("a", 1, null).equals(pair("a", 1, null)));
        assertFalse(pair("a", 1, null).equals(pair("a", 1, 2)));
    }

    @Test
    public void diffPrintsBothSidesAndCannotBeAltered() {
        AbstractDiff diff = new AbstractDiff() {
            public Object getLeft() { return 1; }
            public Object getRight() { return "two"; }
        };
        // toString shows "[null: " followed by the left and the right value.
        assertEquals("[null: 1, two]", diff.toString());
        try {
            // setValue must throw UnsupportedOperationException. If it returns normally, fail()
            // ends the test.
            diff.setValue(3);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
