/*
 * Static dice helpers, each adding an offset to RaceClient.nextRandom or picking from a fixed
 * table; rollValue chooses one of them by a type code.
 */
package unnamed;

public final class RollTables {
    /**
     * The row lengths, 6 and 8, match the arguments given to nextRandom; a value listed twice,
     * like 7 in the high row, is returned for two of the eight indices.
     */
    public static final int[][] rollRanges = {
	{ 2, 3, 3, 4, 4, 4 },
	{ 4, 5, 6, 6, 7, 7, 8, 8 }
    };
    public static final int rollValue( int type ) {
	int value = 0;
	// Types outside 1 to 6 return 0, and rollD20Plus1 has no type code here.
	switch( type ) {
	case 1: value = rollD2Plus1(); break;
	case 2: value = rollLowTableEntry(); break;
	case 3: value = rollHighTableEntry(); break;
	case 4: value = rollD6Plus7(); break;
	case 5: value = rollD10Plus11(); break;
	case 6: value = rollD10Plus21(); break;
	}
	return value;
    }
    public static final int rollD20Plus1() {
	return 1 + RaceClient.nextRandom( 20 );
    }
    public static final int rollD2Plus1() {
		return 1 + RaceClient.nextRandom( 2 );
    }
    public static final int rollLowTableEntry() {
		return rollRanges[ 0 ][ RaceClient.nextRandom( 6 ) ];
    }
    public static final int rollHighTableEntry() {
		return rollRanges[ 1 ][ RaceClient.nextRandom( 8 ) ];
    }
    public static final int rollD6Plus7() {
		return 7 + RaceClient.nextRandom( 6 );
    }
    public static final int rollD10Plus11() {
		return 11 + RaceClient.nextRandom( 10 );
    }
    public static final int rollD10Plus21() {
		return 21 + RaceClient.nextRandom( 10 );
    }
}
