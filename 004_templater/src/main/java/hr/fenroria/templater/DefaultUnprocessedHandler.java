package hr.fenroria.templater;

final class DefaultUnprocessedHandler implements OutputSink {
    private final String defaultMarker = Markers.MODULE$.DefaultMarker;
    private final String metadataPrefix = Markers.MODULE$.MetadataPrefix;

    // Rewrites each unprocessed tag as [[tag]:metadata...:unprocessed]
    @Override
    public final void onUnprocessed(String _template, ITemplater templater, String[] unprocessed, Object data) {
        if (_template.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String tag : unprocessed) {
            text.setLength(0);
            text.append("[[")
                .append(tag)
                .append(']');
            String[] tags = templater.getMetadata(tag, false);
            if (tags == null || tags.length == 0) {
                text.append(":unprocessed]");
                templater.replace(tag, text.toString());
            } else if (!defaultMarker.equals(tags[0])) {
                for (String t : tags) {
                    if (!t.startsWith(metadataPrefix)) {
                        text.append(':');
                        if (t.indexOf(':') == -1 && t.indexOf(']') == -1) {
                            text.append(t);
                        } else {
                            text.append(
                                t.replace(":", "\\:").replace("]", "\\]")
                            );
                        }
                    }
                }
                text.append(":unprocessed]");
                templater.replace(tag, text.toString());
            }
        }
    }

    public static boolean[] cloneBooleans(boolean[] values) {
        return values.clone();
    }

    public static byte[] cloneBytes(byte[] values) {
        return values.clone();
    }

    public static short[] cloneShorts(short[] values) {
        return values.clone();
    }

    public static char[] cloneChars(char[] values) {
        return values.clone();
    }

    public static int[] cloneInts(int[] values) {
        return values.clone();
    }

    public static long[] cloneLongs(long[] values) {
        return values.clone();
    }

    public static float[] cloneFloats(float[] values) {
        return values.clone();
    }

    public static double[] cloneDoubles(double[] values) {
        return values.clone();
    }

    public static Object[] cloneObjects(Object[] values) {
        return values.clone();
    }

    // Widening rank used to pick the comparison type: 3 int, 4 long, 5 float, 6 double, 7 other
    private static int typeRank(Object value) {
        if (value instanceof Integer) {
            return 3;
        }
        if (value instanceof Double) {
            return 6;
        }
        if (value instanceof Long) {
            return 4;
        }
        if (value instanceof Character) {
            return 0;
        }
        if (value instanceof Float) {
            return 5;
        }
        if (value instanceof Byte) {
            return 3;
        }
        if (value instanceof Short) {
            return 3;
        }
        return 7;
    }

    public static boolean toBoolean(Object value) {
        return value == null ? false : (Boolean)value;
    }

    public static char toChar(Object value) {
        return value == null ? '\u0000' : (Character)value;
    }

    public static byte toByte(Object value) {
        return value == null ? 0 : (Byte)value;
    }

    public static short toShort(Object value) {
        return value == null ? 0 : (Short)value;
    }

    public static int toInt(Object value) {
        return value == null ? 0 : (Integer)value;
    }

    public static long toLong(Object value) {
        return value == null ? 0 : (Long)value;
    }

    public static float toFloat(Object value) {
        return value == null ? 0 : (Float)value;
    }

    public static double toDouble(Object value) {
        return value == null ? 0 : (Double)value;
    }

    public static boolean numericEquals(Number number, Object other) {
        if (other instanceof Number) {
            Number otherNumber = (Number)other;
            Number thisNumber = number;
            int rank1 = DefaultUnprocessedHandler.typeRank(number);
            int rank2 = DefaultUnprocessedHandler.typeRank(otherNumber);
            int maxRank = rank2 > rank1 ? rank2 : rank1;
            switch (maxRank) {
                case 3: {
                    return thisNumber.intValue() == otherNumber.intValue();
                }
                case 4: {
                    return thisNumber.longValue() == otherNumber.longValue();
                }
                case 5: {
                    return thisNumber.floatValue() == otherNumber.floatValue();
                }
                case 6: {
                    return thisNumber.doubleValue() == otherNumber.doubleValue();
                }
                default:
                    if (otherNumber instanceof BigNumber && !(thisNumber instanceof BigNumber)) {
                        return otherNumber.equals(thisNumber);
                    }
                    return thisNumber == null ? otherNumber == null : thisNumber.equals(otherNumber);
            }
        }
        if (other instanceof Character) {
            Character otherChar = (Character)other;
            Number thisNumber = number;
            return DefaultUnprocessedHandler.numberCharEquals(thisNumber, otherChar);
        }
        return number == null ? other == null : number.equals(other);
    }

    public static boolean characterEquals(Character character, Object other) {
        if (other instanceof Character) {
            Character otherChar = (Character)other;
            Character thisChar = character;
            return thisChar.charValue() == otherChar.charValue();
        }
        if (other instanceof Number) {
            Number otherNumber = (Number)other;
            Character thisChar = character;
            return DefaultUnprocessedHandler.numberCharEquals(otherNumber, thisChar);
        }
        return character == null ? other == null : character.equals(other);
    }

    private static boolean numberCharEquals(Number number, Character character) {
        if (character == null) {
            return number == null;
        }
        char c = (char)character;
        int rank = DefaultUnprocessedHandler.typeRank(number);
        Number thisNumber = number;
        switch (rank) {
            case 3: {
                return thisNumber.intValue() == c;
            }
            case 4: {
                return thisNumber.longValue() == c;
            }
            case 5: {
                return thisNumber.floatValue() == c;
            }
            case 6: {
                return thisNumber.doubleValue() == c;
            }
            default:
                return thisNumber.equals(character);
        }
    }

    // MurmurHash3 mixing step
    public static int combineHash(int hash, int value) {
        int hash2 = value;
        hash2 *= -862048943;
        hash2 = Integer.rotateLeft(hash2, 15);
        hash2 *= 461845907;
        int hash3 = hash;
        hash3 ^= hash2;
        hash3 = Integer.rotateLeft(hash3, 13);
        return hash3 * 5 + -430675100;
    }

    // MurmurHash3 finalization (avalanche) step
    public static int finalizeHash(int hash, int length) {
        hash ^= length;
        return (hash = (hash = (hash = (hash ^= hash >>> 16) * -2048144789) ^ hash >>> 13) * -1028477387) ^ hash >>> 16;
    }

    // Hashes a double so that numerically equal int, float and long values hash alike
    public static int hashDouble(double value) {
        int i = (int)value;
        if (i == value) {
            return i;
        }
        long l = (long)value;
        if (l == value) {
            return (int)l ^ (int)(l >>> 32);
        }
        float f = (float)value;
        if (f == value) {
            return Float.floatToIntBits(f);
        }
        long v = Double.doubleToLongBits(value);
        int i1 = (int)v;
        int i2 = (int)(v >>> 32);
        return i1 ^ i2;
    }

    public static int hashValue(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Long) {
            long lg = (long)value;
            int i = (int)lg;
            if (i == lg) {
                return i;
            }
            return (int)lg ^ (int)(lg >>> 32);
        }
        if (value instanceof Double) {
            double dbl = (double)value;
            return DefaultUnprocessedHandler.hashDouble(dbl);
        }
        if (value instanceof Float) {
            float flt = (float)value;
            int i = (int)flt;
            if (i == flt) {
                return i;
            }
            long l = (long)flt;
            if (l == flt) {
                return (int)l ^ (int)(l >>> 32);
            }
            return Float.floatToIntBits(flt);
        }
        return value.hashCode();
    }
}
