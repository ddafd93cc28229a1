/**
 * Names byte object kinds, which Game stores in field 0 of each record and uses as the first index
 * into the frame table, plus a run of int constants. Game reads ZAP_BEAM_OBJECT, LEFT_PLUG_OUT,
 * RIGHT_PLUG_OUT and ENERGY_OBJECT to find objects in handleAction. It reads
 * OBJECT_PLATFORM_THIN_A, OBJECT_STAIR_STEP and STAIRCASE_MOVER_ANIMATION in placement and step
 * logic. All members are compile-time constants, so their values are built into the code that
 * reads them.
 */
public interface ObjectKinds
{
	public static final byte BYTE_KIND_0 = 0;
	public static final byte BYTE_KIND_1 = 1;
	public static final byte BYTE_KIND_2 = 2;
	public static final byte BYTE_KIND_3 = 3;
	public static final byte BYTE_KIND_4 = 4;
	public static final byte BYTE_KIND_5 = 5;
	public static final byte BYTE_KIND_6 = 6;
	public static final byte BYTE_KIND_7 = 7;
	public static final byte BYTE_KIND_8 = 8;
	public static final byte BYTE_KIND_9 = 9;
	public static final byte BYTE_KIND_10 = 10;
	/**
	 * Found by action 2 of handleAction and moved to stage 1.
	 */
	public static final byte ZAP_BEAM_OBJECT = 11;
	public static final byte BYTE_KIND_12 = 12;
	public static final byte BYTE_KIND_13 = 13;
	public static final byte BYTE_KIND_14 = 14;
	public static final byte BYTE_KIND_15 = 15;
	public static final byte BYTE_KIND_16 = 16;
	public static final byte BYTE_KIND_17 = 17;
	public static final byte BYTE_KIND_18 = 18;
	public static final byte BYTE_KIND_19 = 19;
	public static final byte BYTE_KIND_20 = 20;
	public static final byte BYTE_KIND_21 = 21;
	public static final byte BYTE_KIND_22 = 22;
	public static final byte BYTE_KIND_23 = 23;
	public static final byte BYTE_KIND_24 = 24;
	public static final byte BYTE_KIND_25 = 25;
	public static final byte BYTE_KIND_26 = 26;
	public static final byte BYTE_KIND_27 = 27;
	public static final byte BYTE_KIND_28 = 28;
	public static final byte BYTE_KIND_29 = 29;
	public static final byte BYTE_KIND_30 = 30;
	public static final byte BYTE_KIND_31 = 31;
	public static final byte BYTE_KIND_32 = 32;
	public static final byte BYTE_KIND_33 = 33;
	/**
	 * Kinds 34 and 35 are found by actions 0 and 1. Kind 36 is found by actions 3 and 4, whose
	 * stage counts up toward 4.
	 */
	public static final byte LEFT_PLUG_OUT = 34;
	public static final byte RIGHT_PLUG_OUT = 35;
	public static final byte ENERGY_OBJECT = 36;
	public static final byte BYTE_KIND_37 = 37;
	public static final byte BYTE_KIND_38 = 38;
	public static final byte BYTE_KIND_39 = 39;
	public static final byte BYTE_KIND_40 = 40;
	public static final byte BYTE_KIND_41 = 41;
	public static final byte BYTE_KIND_42 = 42;
	public static final byte BYTE_KIND_43 = 43;
	public static final byte BYTE_KIND_44 = 44;
	public static final byte BYTE_KIND_45 = 45;
	public static final byte BYTE_KIND_46 = 46;
	public static final byte BYTE_KIND_47 = 47;
	public static final byte BYTE_KIND_48 = 48;
	public static final byte BYTE_KIND_49 = 49;
	public static final byte BYTE_KIND_50 = 50;
	public static final byte BYTE_KIND_51 = 51;
	public static final byte BYTE_KIND_52 = 52;
	public static final byte BYTE_KIND_53 = 53;
	public static final byte BYTE_KIND_54 = 54;
	public static final byte BYTE_KIND_55 = 55;
	public static final byte BYTE_KIND_56 = 56;
	public static final byte BYTE_KIND_57 = 57;
	/**
	 * Kinds at or above this value are also ordered by y within their group when spawnObject
	 * inserts them; kinds below it are ordered only by group.
	 */
	public static final byte OBJECT_PLATFORM_THIN_A = 58;
	/**
	 * Matched by the step action, together with STAIRCASE_MOVER_ANIMATION, when choosing the
	 * neighbour to move to stage 2.
	 */
	public static final byte OBJECT_STAIR_STEP = 59;
	public static final byte BYTE_KIND_60 = 60;
	public static final byte BYTE_KIND_61 = 61;
	public static final byte BYTE_KIND_62 = 62;
	public static final byte BYTE_KIND_63 = 63;
	public static final byte BYTE_KIND_64 = 64;
	public static final byte BYTE_KIND_65 = 65;
	public static final byte BYTE_KIND_66 = 66;
	public static final byte BYTE_KIND_67 = 67;
	public static final byte BYTE_KIND_68 = 68;
	public static final byte BYTE_KIND_69 = 69;
	public static final byte BYTE_KIND_70 = 70;
	public static final byte BYTE_KIND_71 = 71;
	public static final byte BYTE_KIND_72 = 72;
	public static final byte BYTE_KIND_73 = 73;
	public static final byte BYTE_KIND_74 = 74;
	/**
	 * Equals -1, the value findObject treats as any kind, so passing it to findObject would match
	 * every record.
	 */
	public static final byte STAIRCASE_MOVER_ANIMATION = -1;
	/**
	 * The int run restarts at 0 several times and repeats values, so equal numbers under different
	 * names are expected. For example, INT_KIND_19 and INT_KIND_20 are both 3.
	 */
	public static final int INT_KIND_1 = 0;
	public static final int INT_KIND_2 = 1;
	public static final int INT_KIND_3 = 2;
	public static final int INT_KIND_4 = 3;
	public static final int INT_KIND_5 = 4;
	public static final int INT_KIND_6 = 5;
	public static final int INT_KIND_7 = 6;
	public static final int INT_KIND_8 = 7;
	public static final int INT_KIND_9 = 8;
	public static final int INT_KIND_10 = 9;
	public static final int INT_KIND_11 = 10;
	public static final int INT_KIND_12 = 11;
	public static final int INT_KIND_13 = 12;
	public static final int INT_KIND_14 = 13;
	/**
	 * INT_KIND_15 and INT_KIND_16 both start a new run at 0.
	 */
	public static final int INT_KIND_15 = 0;
	public static final int INT_KIND_16 = 0;
	public static final int INT_KIND_17 = 1;
	public static final int INT_KIND_18 = 2;
	public static final int INT_KIND_19 = 3;
	public static final int INT_KIND_20 = 3;
	public static final int INT_KIND_21 = 4;
	public static final int INT_KIND_22 = 5;
	public static final int INT_KIND_23 = 6;
	public static final int INT_KIND_24 = 7;
	public static final int INT_KIND_25 = 8;
	/**
	 * Another run starts at 0 here, and again at INT_KIND_30.
	 */
	public static final int INT_KIND_26 = 0;
	public static final int INT_KIND_27 = 1;
	public static final int INT_KIND_28 = 2;
	public static final int INT_KIND_29 = 3;
	public static final int INT_KIND_30 = 0;
	public static final int INT_KIND_31 = 1;
	public static final int INT_KIND_32 = 2;
	public static final int INT_KIND_33 = 3;
	public static final int INT_KIND_34 = 4;
	public static final int INT_KIND_35 = 5;
	public static final int INT_KIND_36 = 6;
	public static final int INT_KIND_37 = 7;
	public static final int INT_KIND_38 = 8;
	/**
	 * The last two jump to 25 and 26 rather than going on from 8.
	 */
	public static final int INT_KIND_39 = 25;
	public static final int INT_KIND_40 = 26;
}
