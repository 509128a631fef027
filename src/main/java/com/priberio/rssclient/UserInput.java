/*
 * Enums that pair each named code with the int the engine uses; getI gives the int, and nothing
 * here maps an int back to a name.
 */
package com.priberio.rssclient;

/**
 * Codes shared with the native engine. Message type 0 (MSG_PROCESS) carries one of USR_SELECT in
 * arg1; 90 to 105 are internal codes that no user event takes.
 */
public class UserInput {
	public enum MSG_TYPE {
		/**
		 * As EventInternalQueneTest shows, MSG_PROCESS, MSG_DOWNLOAD and MSG_TIMER events reach
		 * the engine's process, onDownloadFinished and onTimer calls.
		 */
		MSG_PROCESS(0), MSG_TIMER(1), MSG_DOWNLOAD(2), MSG_STOPQUENE(3);

		private final int i;
		MSG_TYPE(int i) { this.i = i; }
		public int getI() { return i; }
	}

	public enum USR_SELECT {
		/**
		 * The codes have gaps: 6 is not listed yet is what Enter posts in input mode, and 23 and
		 * 25 to 77 are unused.
		 */
		SELECT_U(1), SELECT_D(2), SELECT_L(3), SELECT_R(4), SELECT_S(5),
		SELECT_RETURN(7), SELECT_PAGEUP(8), SELECT_PAGEDOWN(9),
		SELECT_OPTION_RED(10), SELECT_OPTION_GREEN(11), SELECT_OPTION_YELLOW(12), SELECT_OPTION_BLUE(13),
		SELECT_VIDEO_PLAY(14), SELECT_VIDEO_PAUSE(15), SELECT_VIDEO_STOP(16),
		MESSAGE_play(17), MESSAGE_qickplay(18), MESSAGE_qickback(19),
		MESSAGE_MENU(20), MESSAGE_STOP(21), MESSAGE_MOVEUP_FROM_DOWN(22),
		/**
		 * The event queue handles SELECT_ONPAINT and MESSAGE_CLEAR_SCREEN itself; the queue test
		 * checks that neither reaches process.
		 */
		SELECT_ONPAINT(24), MESSAGE_CLEAR_SCREEN(78),
		MESSAGE_APP_PREPARE_RESOURCE(101), MESSAGE_APP_START(102), MESSAGE_APP_START_PACKAGEMANAGER(103),
		MESSAGE_APP_START_NORMAL_UPGRADE(104), MESSAGE_APP_START_FORCE_UPGRADE(105);

		private final int i;
		USR_SELECT(int i) { this.i = i; }
		public int getI() { return i; }
	}

	public enum ITEM_ACTION {
		ACTION_PLAY_MUSIC(2);

		private final int i;
		ITEM_ACTION(int i) { this.i = i; }
		public int getI() { return i; }
	}

	/** Windows code page numbers; any other value is read as UTF-8. */
	public enum CODE_PAGE {
		CP_GB2312(936), CP_BIG5(950);

		private final int i;
		CODE_PAGE(int i) { this.i = i; }
		public int getI() { return i; }
	}

	/** Bit flags; no horizontal flag means left, no V_TOP means vertically centred. */
	public enum TEXT_ALIGN {
		/**
		 * Flags combine by OR: 1 | 4 = 5 centres the text horizontally at the top, and 0 is left
		 * and vertically centred.
		 */
		TEXT_ALIGN_CENTER(1), TEXT_ALIGN_RIGHT(2), TEXT_ALIGN_V_TOP(4), TEXT_ALIGN_JUSTIFY(8);

		private final int i;
		TEXT_ALIGN(int i) { this.i = i; }
		public int getI() { return i; }
	}
}
