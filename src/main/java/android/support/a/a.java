/*
 * Groups fixed int constants into eight nested final classes so other code can use each value by
 * name rather than by number. Nothing here runs: every field is a public static final compile-time
 * constant, so the compiler copies its value into each caller, and a changed value takes effect
 * only after those callers are recompiled. Class h also pairs two int arrays with index constants
 * that select their elements, so each array's order and its indices must stay in step.
 */
package android.support.a;

public final class a {
	/**
	 * Twenty constants whose names begin with compat_ or notification_. Their values are neither
	 * contiguous nor in declaration order, so no value should be computed from a neighbour.
	 */
	public static final class b {
		public static final int compat_button_inset_horizontal_material=0x7f0a006b;
		public static final int compat_button_inset_vertical_material=0x7f0a006c;
		public static final int compat_button_padding_horizontal_material=0x7f0a006d;
		public static final int compat_button_padding_vertical_material=0x7f0a006e;
		public static final int compat_control_corner_material=0x7f0a006f;
		public static final int notification_action_icon_size=0x7f0a00b0;
		public static final int notification_action_text_size=0x7f0a00b1;
		public static final int notification_big_circle_margin=0x7f0a00b2;
		public static final int notification_content_margin_start=0x7f0a001c;
		public static final int notification_large_icon_height=0x7f0a00b3;
		public static final int notification_large_icon_width=0x7f0a00b4;
		public static final int notification_main_column_padding_top=0x7f0a001d;
		public static final int notification_media_narrow_margin=0x7f0a001e;
		public static final int notification_right_icon_size=0x7f0a00b5;
		public static final int notification_right_side_padding_top=0x7f0a001a;
		public static final int notification_small_icon_background_padding=0x7f0a00b6;
		public static final int notification_small_icon_size_as_large=0x7f0a00b7;
		public static final int notification_subtext_size=0x7f0a00b8;
		public static final int notification_top_pad=0x7f0a00b9;
		public static final int notification_top_pad_large_text=0x7f0a00ba;
	}
	/**
	 * Twelve distinct constants, each named after a notification or icon background.
	 */
	public static final class c {
		public static final int notification_action_background=0x7f020096;
		public static final int notification_bg_low_normal=0x7f020099;
		public static final int notification_bg_low_pressed=0x7f02009a;
		public static final int notification_bg_normal=0x7f02009b;
		public static final int notification_bg_normal_pressed=0x7f02009c;
		public static final int notification_tile_bg=0x7f02009e;
		public static final int notify_panel_notification_icon_bg=0x7f02009f;
		public static final int notification_bg=0x7f020097;
		public static final int notification_bg_low=0x7f020098;
		public static final int notification_icon_background=0x7f02009d;
		public static final int notification_template_icon_bg=0x7f0200b0;
		public static final int notification_template_icon_low_bg=0x7f0200b1;
	}
	/**
	 * Twenty-five constants named after notification layout parts such as title, text, time and
	 * icon, plus names such as async, blocking, forever, italic and normal.
	 */
	public static final class d {
		public static final int action_container=0x7f0f011a;
		public static final int action_divider=0x7f0f0121;
		public static final int action_image=0x7f0f011b;
		public static final int action_text=0x7f0f011c;
		public static final int actions=0x7f0f012a;
		public static final int async=0x7f0f008e;
		public static final int blocking=0x7f0f008f;
		public static final int chronometer=0x7f0f0126;
		public static final int forever=0x7f0f0090;
		public static final int icon=0x7f0f00b0;
		public static final int icon_group=0x7f0f012b;
		public static final int info=0x7f0f0127;
		public static final int italic=0x7f0f0091;
		public static final int line1=0x7f0f0020;
		public static final int line3=0x7f0f0021;
		public static final int normal=0x7f0f006c;
		public static final int notification_background=0x7f0f0129;
		public static final int notification_main_column=0x7f0f0123;
		public static final int notification_main_column_container=0x7f0f0122;
		public static final int right_icon=0x7f0f0128;
		public static final int right_side=0x7f0f0124;
		public static final int text=0x7f0f0037;
		public static final int text2=0x7f0f0038;
		public static final int time=0x7f0f0125;
		public static final int title=0x7f0f003e;
	}
	/**
	 * Holds one constant whose name pairs with the maxnum constant in class e.
	 */
	public static final class g {
		public static final int status_bar_notification_info_overflow=0x7f08001b;
	}
	public static final class e {
		public static final int status_bar_notification_info_maxnum=0x7f0d000a;
	}
	/**
	 * Six constants named after notification action and template parts.
	 */
	public static final class f {
		public static final int notification_action=0x7f03003a;
		public static final int notification_action_tombstone=0x7f03003b;
		public static final int notification_template_custom_big=0x7f030042;
		public static final int notification_template_icon_group=0x7f030043;
		public static final int notification_template_part_chronometer=0x7f030047;
		public static final int notification_template_part_time=0x7f030048;
	}
	/**
	 * Four constants named after notification colours and material light ripple and secondary
	 * text.
	 */
	public static final class a_2 {
		public static final int notification_action_color_filter=0x7f0e0000;
		public static final int notification_icon_bg_color=0x7f0e00e4;
		public static final int ripple_material_light=0x7f0e0129;
		public static final int secondary_text_default_material_light=0x7f0e012b;
	}
	public static final class h {
		/**
		 * Six elements, reached through the six FontFamily_ index constants, which cover 0 to 5
		 * once each. For example, FontFamily_fontProviderCerts is 3, so FontFamily[3] is the
		 * fourth element, 0x7f010152.
		 */
		public static final int[]	FontFamily={0x7f01014f, 0x7f010150, 0x7f010151, 0x7f010152, 0x7f010153, 0x7f010154};
		/**
		 * The indices are listed alphabetically, not by position: Authority 0, Package 1, Query 2,
		 * Certs 3, FetchStrategy 4, FetchTimeout 5.
		 */
		public static final int FontFamily_fontProviderAuthority=0;
		public static final int FontFamily_fontProviderCerts=3;
		public static final int FontFamily_fontProviderFetchStrategy=4;
		public static final int FontFamily_fontProviderFetchTimeout=5;
		public static final int FontFamily_fontProviderPackage=1;
		public static final int FontFamily_fontProviderQuery=2;
		/**
		 * Three elements, reached through fontStyle (0), font (1) and fontWeight (2). Reordering
		 * the elements means updating these indices.
		 */
		public static final int[]	FontFamilyFont={0x7f010155, 0x7f010156, 0x7f010157};
		public static final int FontFamilyFont_font=1;
		public static final int FontFamilyFont_fontStyle=0;
		public static final int FontFamilyFont_fontWeight=2;
	}
}
