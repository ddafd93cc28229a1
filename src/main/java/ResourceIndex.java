/**
 * Numbers the packed resources. The GROUP_A names and RESOURCES_GAME give group numbers 0 to 9;
 * the other runs give entry indices within a group, each run restarting at 0. Game passes
 * RESOURCES_GAME with DATA_OFFSETS, DATA_SPAWN and DATA_OBJECTS to GameScreen to read the three
 * tables it parses. It passes the STRID numbers to GameScreen.getString for hint texts. groupSizes
 * holds one count per group number, and the language arrays tie each code to a string group.
 */
public interface ResourceIndex
{
	public static final int GROUP_A_1 = 0;
	public static final int GROUP_A_2 = 1;
	public static final int GROUP_A_3 = 2;
	public static final int GROUP_A_4 = 3;
	public static final int GROUP_A_5 = 4;
	public static final int GROUP_A_6 = 5;
	/**
	 * Group 6, which groupSizes gives three entries, matching DATA_OFFSETS, DATA_SPAWN and
	 * DATA_OBJECTS.
	 */
	public static final int RESOURCES_GAME = 6;
	public static final int GROUP_A_8 = 7;
	public static final int GROUP_A_9 = 8;
	public static final int GROUP_A_10 = 9;

	/**
	 * Entry indices restart at 0 here, and GROUP_B_1, GROUP_B_2 and GROUP_B_4 all share the value
	 * 0.
	 */
	public static final int GROUP_B_1 = 0;
	public static final int GROUP_B_2 = 0;
	public static final int GROUP_B_3 = 1;
	public static final int GROUP_B_4 = 0;
	public static final int GROUP_B_5 = 1;
	public static final int GROUP_B_6 = 2;
	public static final int GROUP_B_7 = 3;
	public static final int GROUP_B_8 = 4;
	public static final int GROUP_B_9 = 5;
	public static final int GROUP_B_10 = 6;
	public static final int GROUP_B_11 = 7;

	/**
	 * 77 entries numbered 0 to 76, matching the 77 in groupSizes at index 4.
	 */
	public static final int GROUP_C_1 = 0;
	public static final int GROUP_C_2 = 1;
	public static final int GROUP_C_3 = 2;
	public static final int GROUP_C_4 = 3;
	public static final int GROUP_C_5 = 4;
	public static final int GROUP_C_6 = 5;
	public static final int GROUP_C_7 = 6;
	public static final int GROUP_C_8 = 7;
	public static final int GROUP_C_9 = 8;
	public static final int GROUP_C_10 = 9;
	public static final int GROUP_C_11 = 10;
	public static final int GROUP_C_12 = 11;
	public static final int GROUP_C_13 = 12;
	public static final int GROUP_C_14 = 13;
	public static final int GROUP_C_15 = 14;
	public static final int GROUP_C_16 = 15;
	public static final int GROUP_C_17 = 16;
	public static final int GROUP_C_18 = 17;
	public static final int GROUP_C_19 = 18;
	public static final int GROUP_C_20 = 19;
	public static final int GROUP_C_21 = 20;
	public static final int GROUP_C_22 = 21;
	public static final int GROUP_C_23 = 22;
	public static final int GROUP_C_24 = 23;
	public static final int GROUP_C_25 = 24;
	public static final int GROUP_C_26 = 25;
	public static final int GROUP_C_27 = 26;
	public static final int GROUP_C_28 = 27;
	public static final int GROUP_C_29 = 28;
	public static final int GROUP_C_30 = 29;
	public static final int GROUP_C_31 = 30;
	public static final int GROUP_C_32 = 31;
	public static final int GROUP_C_33 = 32;
	public static final int GROUP_C_34 = 33;
	public static final int GROUP_C_35 = 34;
	public static final int GROUP_C_36 = 35;
	public static final int GROUP_C_37 = 36;
	public static final int GROUP_C_38 = 37;
	public static final int GROUP_C_39 = 38;
	public static final int GROUP_C_40 = 39;
	public static final int GROUP_C_41 = 40;
	public static final int GROUP_C_42 = 41;
	public static final int GROUP_C_43 = 42;
	public static final int GROUP_C_44 = 43;
	public static final int GROUP_C_45 = 44;
	public static final int GROUP_C_46 = 45;
	public static final int GROUP_C_47 = 46;
	public static final int GROUP_C_48 = 47;
	public static final int GROUP_C_49 = 48;
	public static final int GROUP_C_50 = 49;
	public static final int GROUP_C_51 = 50;
	public static final int GROUP_C_52 = 51;
	public static final int GROUP_C_53 = 52;
	public static final int GROUP_C_54 = 53;
	public static final int GROUP_C_55 = 54;
	public static final int GROUP_C_56 = 55;
	public static final int GROUP_C_57 = 56;
	public static final int GROUP_C_58 = 57;
	public static final int GROUP_C_59 = 58;
	public static final int GROUP_C_60 = 59;
	public static final int GROUP_C_61 = 60;
	public static final int GROUP_C_62 = 61;
	public static final int GROUP_C_63 = 62;
	public static final int GROUP_C_64 = 63;
	public static final int GROUP_C_65 = 64;
	public static final int GROUP_C_66 = 65;
	public static final int GROUP_C_67 = 66;
	public static final int GROUP_C_68 = 67;
	public static final int GROUP_C_69 = 68;
	public static final int GROUP_C_70 = 69;
	public static final int GROUP_C_71 = 70;
	public static final int GROUP_C_72 = 71;
	public static final int GROUP_C_73 = 72;
	public static final int GROUP_C_74 = 73;
	public static final int GROUP_C_75 = 74;
	public static final int GROUP_C_76 = 75;
	public static final int GROUP_C_77 = 76;

	public static final int GROUP_D_1 = 0;
	// entries of the game data group
	public static final int DATA_OFFSETS = 0;
	/**
	 * loadResources reads this entry as sixteen-bit words in rows of eight.
	 */
	public static final int DATA_SPAWN = 1;
	/**
	 * Holds frame lists for 74 kinds, which loadResources parses byte by byte.
	 */
	public static final int DATA_OBJECTS = 2;
	public static final int GROUP_D_5 = 0;
	public static final int GROUP_D_6 = 1;
	/**
	 * GROUP_D_7 to GROUP_D_58 run from 0 to 51, which makes 52 entries and matches the two groups
	 * of 52 in groupSizes.
	 */
	public static final int GROUP_D_7 = 0;
	public static final int GROUP_D_8 = 1;
	public static final int GROUP_D_9 = 2;
	public static final int GROUP_D_10 = 3;
	public static final int GROUP_D_11 = 4;
	public static final int GROUP_D_12 = 5;
	public static final int GROUP_D_13 = 6;
	public static final int GROUP_D_14 = 7;
	public static final int GROUP_D_15 = 8;
	public static final int GROUP_D_16 = 9;
	public static final int GROUP_D_17 = 10;
	public static final int GROUP_D_18 = 11;
	public static final int GROUP_D_19 = 12;
	public static final int GROUP_D_20 = 13;
	public static final int GROUP_D_21 = 14;
	public static final int GROUP_D_22 = 15;
	public static final int GROUP_D_23 = 16;
	public static final int GROUP_D_24 = 17;
	public static final int GROUP_D_25 = 18;
	public static final int GROUP_D_26 = 19;
	public static final int GROUP_D_27 = 20;
	public static final int GROUP_D_28 = 21;
	public static final int GROUP_D_29 = 22;
	public static final int GROUP_D_30 = 23;
	public static final int GROUP_D_31 = 24;
	public static final int GROUP_D_32 = 25;
	public static final int GROUP_D_33 = 26;
	public static final int GROUP_D_34 = 27;
	public static final int GROUP_D_35 = 28;
	public static final int GROUP_D_36 = 29;
	public static final int GROUP_D_37 = 30;
	public static final int GROUP_D_38 = 31;
	public static final int GROUP_D_39 = 32;
	public static final int GROUP_D_40 = 33;
	public static final int GROUP_D_41 = 34;
	public static final int GROUP_D_42 = 35;
	public static final int GROUP_D_43 = 36;
	public static final int GROUP_D_44 = 37;
	public static final int GROUP_D_45 = 38;
	public static final int GROUP_D_46 = 39;
	public static final int GROUP_D_47 = 40;
	/**
	 * Passed to GameScreen.getString for hint texts; the values 41 to 43 fall inside the 52
	 * entries of each string group.
	 */
	public static final int STRID_LEFT_PLUG_OUT = 41;
	public static final int STRID_ZAP_BEAM_OBJECT = 42;
	public static final int STRID_ENERGY_OBJECT = 43;
	public static final int GROUP_D_51 = 44;
	public static final int GROUP_D_52 = 45;
	public static final int GROUP_D_53 = 46;
	public static final int GROUP_D_54 = 47;
	public static final int GROUP_D_55 = 48;
	public static final int GROUP_D_56 = 49;
	public static final int GROUP_D_57 = 50;
	public static final int GROUP_D_58 = 51;
	/**
	 * Set to 10 instead of continuing the run from 51.
	 */
	public static final int GROUP_D_59 = 10;

	/**
	 * Indexed by group number: entry 6 is the 3 of RESOURCES_GAME, and entries 8 and 9 are the two
	 * string groups of 52.
	 */
	public static final int[] groupSizes = new int[] { 1, 2, 8, 2, 77, 1, 3, 2, 52, 52 };

	/**
	 * Index 0 is en and index 1 is de; stringGroups and stringPacks use the same index.
	 */
	public static final String[] languageCodes = new String[] { "en", "de" };

	/**
	 * Per language code: the group its strings are read from, and the pack that fills it.
	 */
	public static final int[] stringGroups = new int[] { 9, 8 };
	/**
	 * Both arrays hold 9 for en and 8 for de, so each language reads its strings from the group
	 * with the same number as its pack.
	 */
	public static final int[] stringPacks = new int[] { 9, 8 };
}
