/*
 * Gathers the app's fixed values in one place: pen and highlighter colors and widths, export and
 * recording settings, note-page sizes, pen-device names and address prefixes, storage paths, and
 * the string keys for intents, analytics, broadcasts and symbol commands. None of it has behaviour
 * or mutable state; other code reads these as static fields. Nearly every value is a compile-time
 * constant, which javac copies into each class that uses it, so changing one means rebuilding
 * those callers. The int arrays and the storage paths are not compile-time constants and are not
 * copied that way.
 */
package kr.dravevel.papertube.util;

import android.os.Environment;

public interface Constants {

    /**
     * A compile-time constant false, so any branch that tests it is settled when the code is
     * compiled rather than switched at runtime; flipping it requires a rebuild.
     */
    public static final boolean IS_KUMON_APP = false;

    public static final String F30_PEN_NAME = "NWP-F30";
    public static final String F70_PEN_NAME = "NWP-F70";
	public static final String F110C_PEN_NAME = "NWP-F110C";
	public static final String MOLESKINE_PEN_2_NAME = "Pen+ Ellipse";

	public static final String KUMON_PEN_NAME = "SMART_KUMON_P";
	/**
	 * Pen colors are packed ARGB ints: the top byte 0xff makes them fully opaque and the lower
	 * three bytes are red, green and blue, e.g. 0xfff15551 is red 0xf1, green 0x55, blue 0x51.
	 */
	public static final int CONTROLLER_BLACK_PEN = 0xff000000;
	public static final int CONTROLLER_WHITE_PEN = 0xffffffff;
	public static final int CONTROLLER_RED_PEN = 0xfff15551;
	public static final int CONTROLLER_YELLOW_PEN = 0xfffed744;
	public static final int CONTROLLER_GREEN_PEN = 0xff88c148;
	public static final int CONTROLLER_LIGHTBLUE_PEN = 0xff76c0d7;

	/**
	 * Each highlight reuses the RGB of the matching pen color above but with alpha 0x40 in place
	 * of 0xff, i.e. 64 of 255, about a quarter opacity, so whatever lies underneath stays visible.
	 */
	public static final int CONTROLLER_BLACK_HIGHLIGHT = 0x40000000;
	public static final int CONTROLLER_WHITE_HIGHLIGHT = 0x40ffffff;
	public static final int CONTROLLER_RED_HIGHLIGHT = 0x40f15551;
	public static final int CONTROLLER_YELLOW_HIGHLIGHT = 0x40fed744;
	public static final int CONTROLLER_GREEN_HIGHLIGHT = 0x4088c148;
	public static final int CONTROLLER_LIGHTBLUE_HIGHLIGHT = 0x4076c0d7;
	/**
	 * Three width levels each for pen and highlighter; at every level the highlighter is wider (3
	 * vs 1, 8 vs 3, 15 vs 6).
	 */
	public static final float CONTROLLER_THICKNESS_1_PEN = 1.f;
	public static final float CONTROLLER_THICKNESS_2_PEN = 3.f;
	public static final float CONTROLLER_THICKNESS_3_PEN = 6.f;
	public static final float CONTROLLER_THICKNESS_1_HIGHLIGHT = 3.f;
	public static final float CONTROLLER_THICKNESS_2_HIGHLIGHT = 8.f;
	public static final float CONTROLLER_THICKNESS_3_HIGHLIGHT = 15.f;

	/**
	 * Three distinct levels numbered 0 to 2 in rising order, so a stored option can be
	 * range-checked against PDF_OPTION_MAX.
	 */
	public static final int PDF_OPTION_STANDARD = 0;
	public static final int PDF_OPTION_HIGH = 1;
	public static final int PDF_OPTION_MAX = 2;

	/**
	 * 4096000 is 4096 × 1000 bits per second.
	 */
	public final static int DEFAULT_BIT_RATE = 4096000; //4Mbps
	public final static int DEFAULT_FRAME_RATE = 60;//60fps
	public final static float CAMERA_TRANSPARENT_DEFAULT = 1f;

	/**
	 * Each page size comes with DX and DY values that are equal within their group; the plate size
	 * below has both set to zero.
	 */
	public final static float A5_NOTE_WIDTH = 62.682587f;
	public final static float A5_NOTE_HEIGHT = 88.83572f;
	public final static float A5_NOTE_DX = 5.357143f;
	public final static float A5_NOTE_DY = 5.357143f;

	public final static float DEFAULT_NOTE_WIDTH = 88.582596f;
	public final static float DEFAULT_NOTE_HEIGHT = 125.2811f;
	public final static float DEFAULT_NOTE_DX = 5.4836755f;
	public final static float DEFAULT_NOTE_DY = 5.4836755f;

	public final static float PLATE_NOTE_WIDTH = 88.58274f;
	public final static float PLATE_NOTE_HEIGHT = 49.775f;
	public final static float PLATE_NOTE_DX = 0f;
	public final static float PLATE_NOTE_DY = 0f;

	/**
	 * These address prefixes overlap: the shortest one in this block is a leading part of every
	 * other prefix here, and the third prefix of the next group is a leading part of all three in
	 * this group. A startsWith check must therefore try the longer, more specific prefixes first,
	 * or a shorter one will claim the device.
	 */
	public static final String OREE_PEN_MAC_PREFIX_01 = "9C:7B:D2:19:00";
	public static final String OREE_PEN_MAC_PREFIX_02 = "9C:7B:D2:19:01";
	public static final String OREE_PEN_MAC_PREFIX_03 = "9C:7B:D2:19:02";
	
	public static final String MOLESKINE_PEN_MAC_PREFIX_01 = "9C:7B:D2:17";
	public static final String MOLESKINE_PEN_MAC_PREFIX_02 = "9C:7B:D2:18";
	public static final String MOLESKINE_PEN_MAC_PREFIX_03 = "9C:7B:D2:19";
	public static final String MOLESKINE_PEN_MAC_PREFIX_04 = "9C:7B:D2:4";

	public static final String NEO_OLD_PEN_MAC_PREFIX = "9C:7B:D2:01";
	public static final String NEO_PEN_MAC_PREFIX = "9C:7B:D2";

	/**
	 * Both arrays hold four entries and their values repeat (section 3 and owner 27 each occur
	 * more than once). Only the entries at the same index, taken together, form distinct
	 * combinations: (3,27), (0,27), (14,27), (3,1013).
	 */
	public final static int[] USING_SECTION = {3, 0, 14, 3};
	public final static int[] USING_OWNER = {27, 27, 27, 1013};

	/**
	 * This longer pair starts with the same four entries as the pair above and adds five more,
	 * giving nine entries in each array; the two must stay the same length.
	 */
	public final static int[] USING_SECTION_KUMON = {3, 0, 14, 3, 5, 5, 5, 0, 0};
	public final static int[] USING_OWNER_KUMON = {27, 27, 27, 1013, 1, 2, 3, 10, 11};


	public final static short APP_TYPE_FOR_PEN = 0x1103;

	/**
	 * Two distinct values, so one int comparison tells the two step types apart.
	 */
	public static final int DO_TYPE_ADD = 0;
	public static final int DO_TYPE_ERASE = 1;
	
	public static final int BACK_HOME_DELAY = 2000;
	
	public static final float RENDER_VIEW_SCALE_MAX = 5;

	/**
	 * Both base strings end without a slash and FW_JSON_FILE begins with one, so appending the
	 * file name to either base yields a single separator.
	 */
	public static final String FW_BASE_URL_DEV = "http://files.pen-vendor.example/resource/dev_fw";
	public static final String FW_BASE_URL_20 = "http://files.pen-vendor.example/resource/fw20";
	public static final String FW_JSON_FILE = "/firmware_all_3.json";

	/**
	 * Unlike the other fields, these call Environment at runtime. They are set once, when the
	 * interface is first initialized, and are not inlined into callers. DEFAULT_PATH simply reuses
	 * the downloads path.
	 */
	public static final String SAVE_PATH_DOWNLOADS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	public static final String SAVE_PATH_DOCUMENTS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
	public static final String DEFAULT_PATH = SAVE_PATH_DOWNLOADS;
	public static final String REQ_PROTOCOL_VER = "2.18";

	/**
	 * Matches the Java package of this code, and BROADCAST_BASE below begins with the same text.
	 */
	public static final String PACKAGE_NAME = "kr.dravevel.papertube";

	public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";


	/**
	 * Declared without public, but a type nested in an interface is implicitly public and static,
	 * so it is visible wherever Constants is; every field in it is likewise implicitly public
	 * static final.
	 */
	interface Intent {
		
		/**
		 * Code that stores a value under one of these keys must read it back with the identical
		 * string. KEY_PAGE_NUMBER is the one value here without the key_ prefix, so search by
		 * constant name rather than by string pattern.
		 */
		public static final String KEY_NOTE_FILE_PATH = "key_note_file_path";
		public static final String KEY_PAGE_NUMBER = "page_number";
		public static final String KEY_INIT_COLOR = "key_init_color";
		public static final String KEY_INIT_THICKNESS = "key_init_thickness";
		public static final String KEY_MODE_TYPE = "key_mode_type";
		public static final String KEY_PAPER_TYPE = "key_paper_type";
		public static final String KEY_IS_RECORDING = "key_is_recording";
		public static final String KEY_PEN_TYPE = "key_pen_type";
	} // end interface Intent.

	/** Analytics event names. */
	public interface Analytics {
		public interface Event {
			public static final String ACTION = "action";
			public static final String APP_START = "app_start";
			public static final String RECORD = "record";
			public static final String PEN_CONNECT = "pen_connect";
			public static final String YOUTUBE = "youtube";
			public static final String REMOTE = "remote";
			public static final String PRINT = "print";
			public static final String PDF_EXPORT = "pdf_export";
			public static final String VIDEO_COVER = "video_cover";
		} // end interface Event.


		/** Analytics parameter keys. */
		public interface Bundle {
			/**
			 * Several keys share one string: ACTION_KIND, PRINT_KIND and REMOTE_KIND are all
			 * "kind", and ACTION_IS_RECORDING and REMOTE_IS_RECORDING are both "is_recording".
			 * Putting two of them into the same Android Bundle keeps only the value written last.
			 */
			public static final String ACTION_KIND = "kind";
			public static final String ACTION_IS_RECORDING = "is_recording";
			public static final String ACTION_PAPER_TYPE = "action_paper_type";
			
			// pen connect
			public static final String PEN_CONNECT_BT_ID = "bt_id";
			public static final String PEN_CONNECT_FIRMWARE = "firmware";
			
			public static final String PDF_EXPORT_TYPE = "export_type";
			public static final String PDF_EXPORT_PAPER_TYPE = "export_paper_type";
			
			public static final String PRINT_KIND = "kind";	
			public static final String PRINT_SHARE_TO = "share_to";
			
			// RECORD
			public static final String RECORD_SAVE_FOLDER = "save_folder";
			public static final String RECORD_PAPER_TYPE = "paper_type";
			public static final String RECORD_PAPER_COUNT = "paper_count";
			public static final String RECORD_BITRATE = "bitrate";
			public static final String RECORD_CAMERA_TYPE = "camera_type";
			public static final String RECORD_IS_FORCE = "is_force";
			public static final String RECORD_TIME = "time";
			public static final String COMMON_MAC = "mac";
			public static final String COMMON_IS_CONNECTING = "is_connecting";


			// youtube
			public static final String YOUTUBE_PRIVACY = "youtube_upload_privacy";
			public static final String YOUTUBE_PAPER_TYPE = "youtube_paper_type"; 
			
			// remote
			public static final String REMOTE_KIND = "kind";
			public static final String REMOTE_TYPE = "type";
			public static final String REMOTE_PAPER_TYPE = "remote_paper_type"; 
			public static final String REMOTE_IS_RECORDING = "is_recording";
			
			// video cover
			public static final String VIDEO_COVER_USE = "is_use_cover";
		} // end interface Bundle.
	} // end interface Analytics.



	public interface Broadcast {
		public static final String BROADCAST_BASE = "kr.dravevel.papertube.broadcast";

		/**
		 * Each action is the base plus ".action" plus a suffix, for example
		 * "kr.dravevel.papertube.broadcast.action.send_dot". Concatenating constants keeps these
		 * compile-time constants.
		 */
		public static final String BROADCAST_ACTION_PREFIX = BROADCAST_BASE + ".action";
		/**
		 * Each action is built from BROADCAST_BASE, so changing that base renames every action and
		 * prefixed extra in this interface at once.
		 */
		public static final String ACTION_CURRENT_VIEW_PAGE = BROADCAST_ACTION_PREFIX + ".current_view";
		public static final String ACTION_WRITE_PAGE_CHANGED = BROADCAST_ACTION_PREFIX + ".write_page_changed";
		public static final String ACTION_PASSWORD_REQUEST = BROADCAST_ACTION_PREFIX + ".password_request";
		public static final String ACTION_PASSWORD_ILLEGAL = BROADCAST_ACTION_PREFIX + ".password_illegal";
		public static final String ACTION_BACKGROUND_IMAGE_CHANGE = BROADCAST_ACTION_PREFIX + ".background_image_change";
		public static final String ACTION_BACKGROUND_CHANGE = BROADCAST_ACTION_PREFIX + ".background_change";
		public static final String ACTION_PEN_CONNECTION = BROADCAST_ACTION_PREFIX + ".connection";
		public static final String ACTION_PEN_FW_UPGRADE = BROADCAST_ACTION_PREFIX + ".fw_upgrade";
		public static final String ACTION_SEND_DOT = BROADCAST_ACTION_PREFIX + ".send_dot";
		public static final String ACTION_SYMBOL_ACTION = BROADCAST_ACTION_PREFIX + ".symbol_action";

		/**
		 * Keys under this prefix take the form "kr.dravevel.papertube.broadcast.extra.<name>".
		 */
		public static final String BROADCAST_EXTRA_PREFIX = BROADCAST_BASE + ".extra";
		public static final String EXTRA_CONTENT = BROADCAST_EXTRA_PREFIX + ".content";
		public static final String EXTRA_ARG1 =  BROADCAST_EXTRA_PREFIX + ".arg1";
		public static final String EXTRA_ARG2 = BROADCAST_EXTRA_PREFIX + ".arg2";
		public static final String EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + ".status";
		
		public static final String EXTRA_DOWNLOAD_STATE = BROADCAST_EXTRA_PREFIX + ".download_state";
		public static final String EXTRA_DOWNLOAD_PERCENT = BROADCAST_EXTRA_PREFIX + ".download_percent";
		public static final String EXTRA_DOWNLOAD_BYTE = BROADCAST_EXTRA_PREFIX + ".download_byte";

		/**
		 * These ids and the extras after them are bare strings without BROADCAST_EXTRA_PREFIX, so
		 * they do not follow the dotted pattern of the keys above.
		 */
		public static final String EXTRA_NOTE_ID = "bookcodeId";
		public static final String EXTRA_OWNER_ID = "ownerId";
		public static final String EXTRA_SECTION_ID = "sectionId";
		public static final String EXTRA_SYMBOL_ID = "symbolId";
		
		public static final String EXTRA_SYMBOL_PARA = "symbol_para";
		public static final String EXTRA_SYMBOL_NAME = "symbol_name";
		public static final String EXTRA_SOUND_TYPE = "sound_type";
		public static final String EXTRA_PAGE_ID = "page_id";
		
		public static final String EXTRA_DOT = "dot";
	} // end interface Broadcast.



	// constant value for symbol
	public interface SymbolPara {
		// main 
		public static final String PARA_PEN = "pen";
		public static final String PARA_HIGHLIGHTER = "highlighter";
		public static final String PARA_ERASE_ALL = "erase_all";
		public static final String PARA_ERASER = "erase_brush";
		public static final String PARA_UNDO = "undo";
		public static final String PARA_REDO = "redo";
		public static final String PARA_PREV_PAGE = "previous";
		public static final String PARA_NEXT_PAGE = "next";
		public static final String PARA_CAMERA = "camera";
		public static final String PARA_RECORD = "record";
		public static final String PARA_PAUSE = "pause";
		public static final String PARA_RESUME = "resume";
		public static final String PARA_FINISH = "finish";
		public static final String PARA_CORRECT = "correct";
		public static final String PARA_WRONG = "wrong";
		public static final String PARA_APPLAUSE = "applause";
		public static final String PARA_IMAGE = "image";
		public static final String PARA_DRUM = "drum";
		public static final String PARA_SOUND = "sound";
		/**
		 * Joins the PARA_IMAGE and PARA_SOUND values with a semicolon, so comparing it against
		 * either part alone will not match.
		 */
		public static final String PARA_IMAGE_SOUND = "image;sound";
		public static final String PARA_STAR = "star";

		public static final String PARA_ZOOM_IN = "zoom_in";
		public static final String PARA_ZOOM_OUT = "zoom_out";
		public static final String PARA_FULL = "full";
		public static final String PARA_FIT = "fit";

		public static final String PARA_SCREEN = "screen";
		public static final String PARA_CAMERA_OPACITY_UP = "camopacity_up";
		public static final String PARA_CAMERA_OPACITY_DOWN = "camopacity_down";
		/**
		 * Three numbered sizes, the same count as the thickness levels near the top, plus separate
		 * up and down steps.
		 */
		public static final String PARA_STROKESIZE_1 = "strokesize_1";
		public static final String PARA_STROKESIZE_2 = "strokesize_2";
		public static final String PARA_STROKESIZE_3 = "strokesize_3";
		public static final String PARA_STROKESIZE_UP = "strokesize_up";
		public static final String PARA_STROKESIZE_DOWN = "strokesize_down";

		// pen para
		public static final String PARA_BLACK = "black";
		public static final String PARA_WHITE = "white";
		public static final String PARA_RED = "red";
		public static final String PARA_YELLOW = "yellow";
		public static final String PARA_GREEN = "green";
		public static final String PARA_LIGHTBLUE = "lightblue";
		
	} // end interface SymbolPara.









} // end interface Constants.
