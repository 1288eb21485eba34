/*
 * Republishes style resource IDs from com.ralrerix.android.R.style as public static final ints,
 * each under the same name as its R field, so other code can name a style through this class
 * instead of through R. Most fields copy their R value right in the declaration. A smaller set is
 * declared without a value and filled in by the static block at the bottom. That block runs once,
 * when the class is first initialized. No method computes anything, and nothing changes after
 * initialization, so any number of threads can read any field once the class is loaded. Each field
 * holds a single resource ID, and Android picks the configuration-specific definition of that
 * style only when the ID is used.
 */
package com.ralrerix.android.resources;

/**
 * Holds one int per style resource, each copied from the matching
 * com.ralrerix.android.R.style field so callers can refer to styles through this class. Every
 * field mirrors an R.style field of the same name. If a style is renamed or removed from the
 * resources, the matching line here stops compiling. Keep the two sets of names in step.
 */
public final class StyleResources {

    /**
     * Empty public constructor. Every field is static, so an instance carries no data of its own.
     * Creating one does force class initialization, which runs the static block, but reading any
     * blank field does the same. Because the class is final, it cannot be extended to add or
     * override values.
     */
    public StyleResources() {
    }

    /**
     * An initializer that copies another static final int is itself a constant expression only
     * when R.style.ActionBarIconStyle is one. In that case javac copies the number into every
     * class that reads StyleResources.ActionBarIconStyle. Those callers then keep the old number
     * until they are recompiled, even if the resource ID changes. If the R field is not constant,
     * the value is read when this class initializes instead. The same rule holds for every field
     * here that has an inline initializer.
     */
    public static final int ActionBarIconStyle = com.ralrerix.android.R.style.ActionBarIconStyle;
    /**
     * Like every copied field, this value is fixed once this class initializes. Android treats a
     * style ID as an opaque int, so the value means nothing on its own. Compare it only with other
     * IDs, or pass it to calls that take a style resource, such as Context.setTheme(int).
     */
    public static final int ActionBarTabStyle = com.ralrerix.android.R.style.ActionBarTabStyle;
    /**
     * Android writes a dot in a resource name as an underscore in R. So a style declared as
     * AlertDialog.AppCompat appears as R.style.AlertDialog_AppCompat. The field here must use that
     * R spelling. The dotted form is not a legal Java identifier and would not compile.
     */
    public static final int AlertDialog_AppCompat = com.ralrerix.android.R.style.AlertDialog_AppCompat;
    /**
     * The _Light suffix does not make this an alias of the field above. AlertDialog_AppCompat and
     * AlertDialog_AppCompat_Light copy two different R fields and hold whatever distinct IDs R
     * gives them.
     */
    public static final int AlertDialog_AppCompat_Light = com.ralrerix.android.R.style.AlertDialog_AppCompat_Light;
    /**
     * A blank final with no initializer. It gets its value only from the AnimationPreview
     * assignment in the static block. Java requires exactly one such assignment. Deleting it gives
     * a "might not have been initialized" error, and adding a second gives a "might already have
     * been assigned" error. The field is never a constant expression, so it cannot be used as a
     * switch case label or an annotation element value.
     */
    public static final int AnimationPreview;
    /**
     * The Animation_ names hold style IDs like every other field here. Which kind of attribute a
     * caller may use them for, such as a window animation style, is decided by the resources and
     * the caller, not by anything this class checks.
     */
    public static final int Animation_AppCompat_Dialog = com.ralrerix.android.R.style.Animation_AppCompat_Dialog;
    public static final int Animation_AppCompat_DropDownUp = com.ralrerix.android.R.style.Animation_AppCompat_DropDownUp;
    public static final int Animation_AppCompat_Tooltip = com.ralrerix.android.R.style.Animation_AppCompat_Tooltip;
    public static final int Animation_Design_BottomSheetDialog = com.ralrerix.android.R.style.Animation_Design_BottomSheetDialog;
    /**
     * AppBaseTheme and AppTheme are separate R entries copied one by one. A theme's parent chain
     * lives in the resources and does not affect these ints. Changing a parent in XML leaves both
     * IDs as they are.
     */
    public static final int AppBaseTheme = com.ralrerix.android.R.style.AppBaseTheme;
    public static final int AppCompatTheme = com.ralrerix.android.R.style.AppCompatTheme;
    public static final int AppCompatTheme_NoActionBar = com.ralrerix.android.R.style.AppCompatTheme_NoActionBar;
    public static final int AppTheme = com.ralrerix.android.R.style.AppTheme;
    /**
     * Blank final, set by its assignment in the static block. Any code that reads
     * AutoAddToLibraryStyle before that assignment has run sees 0, the int default. Android treats
     * 0 as "no resource". Nothing in this class reads the field early, because no initializer
     * refers to another field.
     */
    public static final int AutoAddToLibraryStyle;
    public static final int AutoScrollForTextViews = com.ralrerix.android.R.style.AutoScrollForTextViews;
    /**
     * From here the Base_ names are dotted style names rewritten with underscores. For example,
     * Base.AlertDialog.AppCompat becomes Base_AlertDialog_AppCompat. Each entry stays a plain
     * copy, so adding or removing one does not affect its neighbours.
     */
    public static final int Base_AlertDialog_AppCompat = com.ralrerix.android.R.style.Base_AlertDialog_AppCompat;
    public static final int Base_AlertDialog_AppCompat_Light = com.ralrerix.android.R.style.Base_AlertDialog_AppCompat_Light;
    public static final int Base_Animation_AppCompat_Dialog = com.ralrerix.android.R.style.Base_Animation_AppCompat_Dialog;
    public static final int Base_Animation_AppCompat_DropDownUp = com.ralrerix.android.R.style.Base_Animation_AppCompat_DropDownUp;
    public static final int Base_Animation_AppCompat_Tooltip = com.ralrerix.android.R.style.Base_Animation_AppCompat_Tooltip;
    /**
     * Base_CardView and the CardView, CardView_Dark and CardView_Light fields further down copy
     * four separate R entries. Keeping these names in step with R is a per-line job, because
     * nothing ties the related fields together.
     */
    public static final int Base_CardView = com.ralrerix.android.R.style.Base_CardView;
    /**
     * DialogWindowTitle and DialogWindowTitleBackground differ only by a suffix. Because R field
     * names are matched exactly and are case sensitive, a rename that drops or changes a suffix
     * breaks only the line that names it.
     */
    public static final int Base_DialogWindowTitle_AppCompat = com.ralrerix.android.R.style.Base_DialogWindowTitle_AppCompat;
    public static final int Base_DialogWindowTitleBackground_AppCompat = com.ralrerix.android.R.style.Base_DialogWindowTitleBackground_AppCompat;
    /**
     * The Base_TextAppearance_AppCompat group mirrors text appearance styles one per line. An ID
     * from this group is the kind of int that TextView.setTextAppearance accepts. The appearance
     * it applies comes from the resources at run time, not from this class.
     */
    public static final int Base_TextAppearance_AppCompat = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat;
    /**
     * Body1 and Body2 are distinct names, so they hold distinct R entries. The digit is simply
     * part of the R field name, and the Java identifier must keep it exactly.
     */
    public static final int Base_TextAppearance_AppCompat_Body1 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Body1;
    public static final int Base_TextAppearance_AppCompat_Body2 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Body2;
    public static final int Base_TextAppearance_AppCompat_Button = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Button;
    public static final int Base_TextAppearance_AppCompat_Caption = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Caption;
    /**
     * The four Display fields, Display1 to Display4, each copy their own R field. Removing one
     * style from the resources breaks compilation of that single line only, and the other three
     * keep compiling.
     */
    public static final int Base_TextAppearance_AppCompat_Display1 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Display1;
    public static final int Base_TextAppearance_AppCompat_Display2 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Display2;
    public static final int Base_TextAppearance_AppCompat_Display3 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Display3;
    public static final int Base_TextAppearance_AppCompat_Display4 = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Display4;
    public static final int Base_TextAppearance_AppCompat_Headline = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Headline;
    /**
     * The _Inverse entries are separate resources from their plain counterparts. The field above
     * and this one never share a value just because their names share a prefix.
     */
    public static final int Base_TextAppearance_AppCompat_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Inverse;
    public static final int Base_TextAppearance_AppCompat_Large = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Large;
    public static final int Base_TextAppearance_AppCompat_Large_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Large_Inverse;
    /**
     * Light_Widget_PopupMenu_Large keeps both Light and Widget in its R name. A field name that
     * dropped either part would point at no existing R field and fail to compile.
     */
    public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large;
    public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small;
    public static final int Base_TextAppearance_AppCompat_Medium = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Medium;
    public static final int Base_TextAppearance_AppCompat_Medium_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Medium_Inverse;
    public static final int Base_TextAppearance_AppCompat_Menu = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Menu;
    /**
     * SearchResult, SearchResult_Subtitle and SearchResult_Title are three independent copies. The
     * shared prefix here groups them only by name.
     */
    public static final int Base_TextAppearance_AppCompat_SearchResult = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_SearchResult;
    public static final int Base_TextAppearance_AppCompat_SearchResult_Subtitle = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_SearchResult_Subtitle;
    public static final int Base_TextAppearance_AppCompat_SearchResult_Title = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_SearchResult_Title;
    public static final int Base_TextAppearance_AppCompat_Small = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Small;
    public static final int Base_TextAppearance_AppCompat_Small_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Small_Inverse;
    public static final int Base_TextAppearance_AppCompat_Subhead = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Subhead;
    public static final int Base_TextAppearance_AppCompat_Subhead_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Subhead_Inverse;
    public static final int Base_TextAppearance_AppCompat_Title = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Title;
    public static final int Base_TextAppearance_AppCompat_Title_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Title_Inverse;
    /**
     * Each value in this group comes from R alone, so no arithmetic or ordering relates
     * neighbouring IDs. Code that assumes consecutive numbers between these lines relies on R's
     * numbering, which this class does not fix.
     */
    public static final int Base_TextAppearance_AppCompat_Tooltip = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Tooltip;
    /**
     * The Widget_ActionBar text appearances that follow copy one R field each, for Menu, Subtitle
     * and Title, with _Inverse variants. Names are long because every dot segment of the style
     * name survives as an underscore segment.
     */
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Menu = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Menu;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Title = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title;
    /**
     * Button text appearances come in plain, Borderless_Colored, Colored and Inverse forms. Each
     * is its own R entry and its own field.
     */
    public static final int Base_TextAppearance_AppCompat_Widget_Button = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_Button;
    public static final int Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored;
    public static final int Base_TextAppearance_AppCompat_Widget_Button_Colored = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored;
    public static final int Base_TextAppearance_AppCompat_Widget_Button_Inverse = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_Button_Inverse;
    public static final int Base_TextAppearance_AppCompat_Widget_DropDownItem = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem;
    public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Header = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_PopupMenu_Header;
    public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Large = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_PopupMenu_Large;
    public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Small = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_PopupMenu_Small;
    public static final int Base_TextAppearance_AppCompat_Widget_Switch = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_Switch;
    public static final int Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem = com.ralrerix.android.R.style.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem;
    /**
     * Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item puts Widget before AppCompat, while
     * the lines above put AppCompat before Widget. The field must copy R's exact order of
     * segments, or the reference fails to compile.
     */
    public static final int Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item = com.ralrerix.android.R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item;
    public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle = com.ralrerix.android.R.style.Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle;
    public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Title = com.ralrerix.android.R.style.Base_TextAppearance_Widget_AppCompat_Toolbar_Title;
    /**
     * The Base_Theme group starts here. A single theme name maps to one ID even when the resources
     * define different versions of that style for different device configurations. Android picks
     * the matching definition when the theme is applied, so this int stays the same on every
     * device.
     */
    public static final int Base_Theme_AppCompat = com.ralrerix.android.R.style.Base_Theme_AppCompat;
    public static final int Base_Theme_AppCompat_CompactMenu = com.ralrerix.android.R.style.Base_Theme_AppCompat_CompactMenu;
    public static final int Base_Theme_AppCompat_Dialog = com.ralrerix.android.R.style.Base_Theme_AppCompat_Dialog;
    public static final int Base_Theme_AppCompat_Dialog_Alert = com.ralrerix.android.R.style.Base_Theme_AppCompat_Dialog_Alert;
    /**
     * Dialog_FixedSize and Dialog_MinWidth sit next to plain Dialog and Dialog_Alert as separate R
     * entries. Choosing among them is done by the caller, never by this class.
     */
    public static final int Base_Theme_AppCompat_Dialog_FixedSize = com.ralrerix.android.R.style.Base_Theme_AppCompat_Dialog_FixedSize;
    public static final int Base_Theme_AppCompat_Dialog_MinWidth = com.ralrerix.android.R.style.Base_Theme_AppCompat_Dialog_MinWidth;
    public static final int Base_Theme_AppCompat_DialogWhenLarge = com.ralrerix.android.R.style.Base_Theme_AppCompat_DialogWhenLarge;
    public static final int Base_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light;
    public static final int Base_Theme_AppCompat_Light_DarkActionBar = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_DarkActionBar;
    public static final int Base_Theme_AppCompat_Light_Dialog = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_Dialog;
    public static final int Base_Theme_AppCompat_Light_Dialog_Alert = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_Dialog_Alert;
    public static final int Base_Theme_AppCompat_Light_Dialog_FixedSize = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize;
    public static final int Base_Theme_AppCompat_Light_Dialog_MinWidth = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth;
    public static final int Base_Theme_AppCompat_Light_DialogWhenLarge = com.ralrerix.android.R.style.Base_Theme_AppCompat_Light_DialogWhenLarge;
    /**
     * The Base_Theme_MaterialComponents group follows the same copy rule. The _Bridge names are
     * separate resources from the names without it, so each needs its own line.
     */
    public static final int Base_Theme_MaterialComponents = com.ralrerix.android.R.style.Base_Theme_MaterialComponents;
    public static final int Base_Theme_MaterialComponents_Bridge = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Bridge;
    public static final int Base_Theme_MaterialComponents_CompactMenu = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_CompactMenu;
    public static final int Base_Theme_MaterialComponents_Dialog = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Dialog;
    public static final int Base_Theme_MaterialComponents_Dialog_Alert = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Dialog_Alert;
    public static final int Base_Theme_MaterialComponents_Dialog_FixedSize = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Dialog_FixedSize;
    public static final int Base_Theme_MaterialComponents_Dialog_MinWidth = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Dialog_MinWidth;
    public static final int Base_Theme_MaterialComponents_DialogWhenLarge = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_DialogWhenLarge;
    public static final int Base_Theme_MaterialComponents_Light = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light;
    public static final int Base_Theme_MaterialComponents_Light_Bridge = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_Bridge;
    public static final int Base_Theme_MaterialComponents_Light_DarkActionBar = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_DarkActionBar;
    public static final int Base_Theme_MaterialComponents_Light_DarkActionBar_Bridge = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_DarkActionBar_Bridge;
    public static final int Base_Theme_MaterialComponents_Light_Dialog = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_Dialog;
    public static final int Base_Theme_MaterialComponents_Light_Dialog_Alert = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_Dialog_Alert;
    public static final int Base_Theme_MaterialComponents_Light_Dialog_FixedSize = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_Dialog_FixedSize;
    public static final int Base_Theme_MaterialComponents_Light_Dialog_MinWidth = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_Dialog_MinWidth;
    public static final int Base_Theme_MaterialComponents_Light_DialogWhenLarge = com.ralrerix.android.R.style.Base_Theme_MaterialComponents_Light_DialogWhenLarge;
    /**
     * The Base_ThemeOverlay names start here. An overlay ID is still just a style ID, and nothing
     * here restricts where a caller may use it.
     */
    public static final int Base_ThemeOverlay_AppCompat = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat;
    public static final int Base_ThemeOverlay_AppCompat_ActionBar = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_ActionBar;
    public static final int Base_ThemeOverlay_AppCompat_Dark = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_Dark;
    public static final int Base_ThemeOverlay_AppCompat_Dark_ActionBar = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar;
    public static final int Base_ThemeOverlay_AppCompat_Dialog = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_Dialog;
    public static final int Base_ThemeOverlay_AppCompat_Dialog_Alert = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_Dialog_Alert;
    public static final int Base_ThemeOverlay_AppCompat_Light = com.ralrerix.android.R.style.Base_ThemeOverlay_AppCompat_Light;
    /**
     * The MaterialComponents dialog overlays copy their own R fields, separate from the AppCompat
     * overlay dialogs above them.
     */
    public static final int Base_ThemeOverlay_MaterialComponents_Dialog = com.ralrerix.android.R.style.Base_ThemeOverlay_MaterialComponents_Dialog;
    public static final int Base_ThemeOverlay_MaterialComponents_Dialog_Alert = com.ralrerix.android.R.style.Base_ThemeOverlay_MaterialComponents_Dialog_Alert;
    /**
     * In Base_V14_ and the other Base_V names below, the version-like token is part of the R field
     * name itself. It is not a resource qualifier that Android resolves. It must appear exactly as
     * R spells it, and each such name is a separate ID from the name without the token.
     */
    public static final int Base_V14_Theme_MaterialComponents = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents;
    public static final int Base_V14_Theme_MaterialComponents_Bridge = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Bridge;
    public static final int Base_V14_Theme_MaterialComponents_Dialog = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Dialog;
    public static final int Base_V14_Theme_MaterialComponents_Light = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Light;
    public static final int Base_V14_Theme_MaterialComponents_Light_Bridge = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Light_Bridge;
    /**
     * Base_V14_Theme_MaterialComponents_Light_DarkActionBar_Bridge is one of the longest names
     * here. It must still match R character for character, because Java identifiers have no
     * wildcard or prefix lookup.
     */
    public static final int Base_V14_Theme_MaterialComponents_Light_DarkActionBar_Bridge = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Light_DarkActionBar_Bridge;
    public static final int Base_V14_Theme_MaterialComponents_Light_Dialog = com.ralrerix.android.R.style.Base_V14_Theme_MaterialComponents_Light_Dialog;
    public static final int Base_V14_ThemeOverlay_MaterialComponents_Dialog = com.ralrerix.android.R.style.Base_V14_ThemeOverlay_MaterialComponents_Dialog;
    public static final int Base_V14_ThemeOverlay_MaterialComponents_Dialog_Alert = com.ralrerix.android.R.style.Base_V14_ThemeOverlay_MaterialComponents_Dialog_Alert;
    /**
     * Base_V21_ starts another name group that follows the same rule as Base_V14_. The token is
     * kept verbatim, and each entry copies its own R field.
     */
    public static final int Base_V21_Theme_AppCompat = com.ralrerix.android.R.style.Base_V21_Theme_AppCompat;
    public static final int Base_V21_Theme_AppCompat_Dialog = com.ralrerix.android.R.style.Base_V21_Theme_AppCompat_Dialog;
    public static final int Base_V21_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V21_Theme_AppCompat_Light;
    public static final int Base_V21_Theme_AppCompat_Light_Dialog = com.ralrerix.android.R.style.Base_V21_Theme_AppCompat_Light_Dialog;
    public static final int Base_V21_ThemeOverlay_AppCompat_Dialog = com.ralrerix.android.R.style.Base_V21_ThemeOverlay_AppCompat_Dialog;
    /**
     * Base_V22 and Base_V23 each hold two entries, plain and Light. Every field is an independent
     * copy, so the count in a version group can change without touching any other group.
     */
    public static final int Base_V22_Theme_AppCompat = com.ralrerix.android.R.style.Base_V22_Theme_AppCompat;
    public static final int Base_V22_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V22_Theme_AppCompat_Light;
    public static final int Base_V23_Theme_AppCompat = com.ralrerix.android.R.style.Base_V23_Theme_AppCompat;
    public static final int Base_V23_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V23_Theme_AppCompat_Light;
    /**
     * Base_V26_ includes a widget style, Base_V26_Widget_AppCompat_Toolbar, alongside its two
     * themes. Widget and theme IDs share the one R.style namespace, so both kinds are plain ints
     * here.
     */
    public static final int Base_V26_Theme_AppCompat = com.ralrerix.android.R.style.Base_V26_Theme_AppCompat;
    public static final int Base_V26_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V26_Theme_AppCompat_Light;
    public static final int Base_V26_Widget_AppCompat_Toolbar = com.ralrerix.android.R.style.Base_V26_Widget_AppCompat_Toolbar;
    /**
     * Base_V28_ follows the same pattern of a plain entry and a Light entry, each copied directly
     * from R.
     */
    public static final int Base_V28_Theme_AppCompat = com.ralrerix.android.R.style.Base_V28_Theme_AppCompat;
    public static final int Base_V28_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V28_Theme_AppCompat_Light;
    /**
     * Base_V7_ lists themes, overlays and widgets. The names carry the V7 token that R uses, and
     * Base_V7_Widget_AppCompat_Toolbar is a separate ID from Base_V26_Widget_AppCompat_Toolbar.
     */
    public static final int Base_V7_Theme_AppCompat = com.ralrerix.android.R.style.Base_V7_Theme_AppCompat;
    public static final int Base_V7_Theme_AppCompat_Dialog = com.ralrerix.android.R.style.Base_V7_Theme_AppCompat_Dialog;
    public static final int Base_V7_Theme_AppCompat_Light = com.ralrerix.android.R.style.Base_V7_Theme_AppCompat_Light;
    public static final int Base_V7_Theme_AppCompat_Light_Dialog = com.ralrerix.android.R.style.Base_V7_Theme_AppCompat_Light_Dialog;
    public static final int Base_V7_ThemeOverlay_AppCompat_Dialog = com.ralrerix.android.R.style.Base_V7_ThemeOverlay_AppCompat_Dialog;
    public static final int Base_V7_Widget_AppCompat_AutoCompleteTextView = com.ralrerix.android.R.style.Base_V7_Widget_AppCompat_AutoCompleteTextView;
    public static final int Base_V7_Widget_AppCompat_EditText = com.ralrerix.android.R.style.Base_V7_Widget_AppCompat_EditText;
    public static final int Base_V7_Widget_AppCompat_Toolbar = com.ralrerix.android.R.style.Base_V7_Widget_AppCompat_Toolbar;
    /**
     * The Base_Widget_AppCompat group starts here. These are widget styles, such as the style a
     * view gets through a defStyleRes argument. As with every field, the value is only the
     * resource ID, and which attributes it sets lives in the resources.
     */
    public static final int Base_Widget_AppCompat_ActionBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionBar;
    public static final int Base_Widget_AppCompat_ActionBar_Solid = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionBar_Solid;
    public static final int Base_Widget_AppCompat_ActionBar_TabBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionBar_TabBar;
    public static final int Base_Widget_AppCompat_ActionBar_TabText = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionBar_TabText;
    public static final int Base_Widget_AppCompat_ActionBar_TabView = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionBar_TabView;
    /**
     * ActionButton, ActionButton_CloseMode and ActionButton_Overflow are three resources. Renaming
     * only the parent style in the resources would break compilation of the first of these lines
     * alone.
     */
    public static final int Base_Widget_AppCompat_ActionButton = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionButton;
    public static final int Base_Widget_AppCompat_ActionButton_CloseMode = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionButton_CloseMode;
    public static final int Base_Widget_AppCompat_ActionButton_Overflow = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionButton_Overflow;
    public static final int Base_Widget_AppCompat_ActionMode = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActionMode;
    public static final int Base_Widget_AppCompat_ActivityChooserView = com.ralrerix.android.R.style.Base_Widget_AppCompat_ActivityChooserView;
    public static final int Base_Widget_AppCompat_AutoCompleteTextView = com.ralrerix.android.R.style.Base_Widget_AppCompat_AutoCompleteTextView;
    /**
     * Button styles branch into Borderless, Borderless_Colored, ButtonBar_AlertDialog, Colored and
     * Small. Each branch is its own R field, copied unchanged.
     */
    public static final int Base_Widget_AppCompat_Button = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button;
    public static final int Base_Widget_AppCompat_Button_Borderless = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button_Borderless;
    public static final int Base_Widget_AppCompat_Button_Borderless_Colored = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button_Borderless_Colored;
    public static final int Base_Widget_AppCompat_Button_ButtonBar_AlertDialog = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog;
    public static final int Base_Widget_AppCompat_Button_Colored = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button_Colored;
    public static final int Base_Widget_AppCompat_Button_Small = com.ralrerix.android.R.style.Base_Widget_AppCompat_Button_Small;
    /**
     * ButtonBar and Button_ButtonBar_AlertDialog look alike but are different R names. Keep the
     * underscore segments exactly as R has them when editing either line.
     */
    public static final int Base_Widget_AppCompat_ButtonBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_ButtonBar;
    public static final int Base_Widget_AppCompat_ButtonBar_AlertDialog = com.ralrerix.android.R.style.Base_Widget_AppCompat_ButtonBar_AlertDialog;
    /**
     * The CompoundButton entries for CheckBox, RadioButton and Switch are separate styles. A later
     * field named RadioButton copies a different R entry that has no connection to this one.
     */
    public static final int Base_Widget_AppCompat_CompoundButton_CheckBox = com.ralrerix.android.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox;
    public static final int Base_Widget_AppCompat_CompoundButton_RadioButton = com.ralrerix.android.R.style.Base_Widget_AppCompat_CompoundButton_RadioButton;
    public static final int Base_Widget_AppCompat_CompoundButton_Switch = com.ralrerix.android.R.style.Base_Widget_AppCompat_CompoundButton_Switch;
    public static final int Base_Widget_AppCompat_DrawerArrowToggle = com.ralrerix.android.R.style.Base_Widget_AppCompat_DrawerArrowToggle;
    public static final int Base_Widget_AppCompat_DrawerArrowToggle_Common = com.ralrerix.android.R.style.Base_Widget_AppCompat_DrawerArrowToggle_Common;
    public static final int Base_Widget_AppCompat_DropDownItem_Spinner = com.ralrerix.android.R.style.Base_Widget_AppCompat_DropDownItem_Spinner;
    public static final int Base_Widget_AppCompat_EditText = com.ralrerix.android.R.style.Base_Widget_AppCompat_EditText;
    public static final int Base_Widget_AppCompat_ImageButton = com.ralrerix.android.R.style.Base_Widget_AppCompat_ImageButton;
    /**
     * The Light_ widget variants are full, separate resources, not flags applied to the names
     * above. Each needs its own line if the resources keep it.
     */
    public static final int Base_Widget_AppCompat_Light_ActionBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar;
    public static final int Base_Widget_AppCompat_Light_ActionBar_Solid = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar_Solid;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar_TabBar;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabText = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabText_Inverse = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText_Inverse;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabView = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_ActionBar_TabView;
    public static final int Base_Widget_AppCompat_Light_PopupMenu = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_PopupMenu;
    public static final int Base_Widget_AppCompat_Light_PopupMenu_Overflow = com.ralrerix.android.R.style.Base_Widget_AppCompat_Light_PopupMenu_Overflow;
    public static final int Base_Widget_AppCompat_ListMenuView = com.ralrerix.android.R.style.Base_Widget_AppCompat_ListMenuView;
    /**
     * ListPopupWindow and the ListView entries below are all plain copies. The order they are
     * listed in has no effect on their values.
     */
    public static final int Base_Widget_AppCompat_ListPopupWindow = com.ralrerix.android.R.style.Base_Widget_AppCompat_ListPopupWindow;
    public static final int Base_Widget_AppCompat_ListView = com.ralrerix.android.R.style.Base_Widget_AppCompat_ListView;
    public static final int Base_Widget_AppCompat_ListView_DropDown = com.ralrerix.android.R.style.Base_Widget_AppCompat_ListView_DropDown;
    public static final int Base_Widget_AppCompat_ListView_Menu = com.ralrerix.android.R.style.Base_Widget_AppCompat_ListView_Menu;
    public static final int Base_Widget_AppCompat_PopupMenu = com.ralrerix.android.R.style.Base_Widget_AppCompat_PopupMenu;
    public static final int Base_Widget_AppCompat_PopupMenu_Overflow = com.ralrerix.android.R.style.Base_Widget_AppCompat_PopupMenu_Overflow;
    public static final int Base_Widget_AppCompat_PopupWindow = com.ralrerix.android.R.style.Base_Widget_AppCompat_PopupWindow;
    /**
     * ProgressBar and ProgressBar_Horizontal are distinct IDs. The same holds for the RatingBar,
     * SeekBar and Spinner variants that follow.
     */
    public static final int Base_Widget_AppCompat_ProgressBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_ProgressBar;
    public static final int Base_Widget_AppCompat_ProgressBar_Horizontal = com.ralrerix.android.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal;
    public static final int Base_Widget_AppCompat_RatingBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_RatingBar;
    public static final int Base_Widget_AppCompat_RatingBar_Indicator = com.ralrerix.android.R.style.Base_Widget_AppCompat_RatingBar_Indicator;
    public static final int Base_Widget_AppCompat_RatingBar_Small = com.ralrerix.android.R.style.Base_Widget_AppCompat_RatingBar_Small;
    public static final int Base_Widget_AppCompat_SearchView = com.ralrerix.android.R.style.Base_Widget_AppCompat_SearchView;
    public static final int Base_Widget_AppCompat_SearchView_ActionBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_SearchView_ActionBar;
    public static final int Base_Widget_AppCompat_SeekBar = com.ralrerix.android.R.style.Base_Widget_AppCompat_SeekBar;
    public static final int Base_Widget_AppCompat_SeekBar_Discrete = com.ralrerix.android.R.style.Base_Widget_AppCompat_SeekBar_Discrete;
    public static final int Base_Widget_AppCompat_Spinner = com.ralrerix.android.R.style.Base_Widget_AppCompat_Spinner;
    public static final int Base_Widget_AppCompat_Spinner_Underlined = com.ralrerix.android.R.style.Base_Widget_AppCompat_Spinner_Underlined;
    public static final int Base_Widget_AppCompat_TextView = com.ralrerix.android.R.style.Base_Widget_AppCompat_TextView;
    public static final int Base_Widget_AppCompat_TextView_SpinnerItem = com.ralrerix.android.R.style.Base_Widget_AppCompat_TextView_SpinnerItem;
    /**
     * Base_Widget_AppCompat_Toolbar and the Base_V7_ and Base_V26_ toolbar names above are three
     * independent fields. Which one a caller uses decides which style resource it gets.
     */
    public static final int Base_Widget_AppCompat_Toolbar = com.ralrerix.android.R.style.Base_Widget_AppCompat_Toolbar;
    public static final int Base_Widget_AppCompat_Toolbar_Button_Navigation = com.ralrerix.android.R.style.Base_Widget_AppCompat_Toolbar_Button_Navigation;
    /**
     * The Base_Widget_Design_ and Base_Widget_MaterialComponents_ names close the Base_ block.
     * After this point the names no longer start with Base_.
     */
    public static final int Base_Widget_Design_TabLayout = com.ralrerix.android.R.style.Base_Widget_Design_TabLayout;
    public static final int Base_Widget_MaterialComponents_Chip = com.ralrerix.android.R.style.Base_Widget_MaterialComponents_Chip;
    public static final int Base_Widget_MaterialComponents_TextInputEditText = com.ralrerix.android.R.style.Base_Widget_MaterialComponents_TextInputEditText;
    public static final int Base_Widget_MaterialComponents_TextInputLayout = com.ralrerix.android.R.style.Base_Widget_MaterialComponents_TextInputLayout;
    /**
     * Blank final, filled by the BottomSheetAnimation assignment in the static block. A read from
     * another class goes through the field at run time rather than an inlined number. So that
     * caller always sees the current R value without being recompiled, which is unlike the inline
     * fields whose R source is constant.
     */
    public static final int BottomSheetAnimation;
    /**
     * ButtonText starts a run of names without a library-style prefix. They follow the same rule:
     * same name as the R field, value copied as is.
     */
    public static final int ButtonText = com.ralrerix.android.R.style.ButtonText;
    public static final int CalendarDynamicShortcutButtonStyle = com.ralrerix.android.R.style.CalendarDynamicShortcutButtonStyle;
    public static final int CalendarSelectionTabWidgetStyle = com.ralrerix.android.R.style.CalendarSelectionTabWidgetStyle;
    /**
     * CardView, CardView_Dark and CardView_Light copy three R entries. The field Base_CardView
     * further up is a fourth, separate ID.
     */
    public static final int CardView = com.ralrerix.android.R.style.CardView;
    public static final int CardView_Dark = com.ralrerix.android.R.style.CardView_Dark;
    public static final int CardView_Light = com.ralrerix.android.R.style.CardView_Light;
    public static final int CommentWrittingPopupWindowAnim = com.ralrerix.android.R.style.CommentWrittingPopupWindowAnim;
    public static final int CustomTextStyle = com.ralrerix.android.R.style.CustomTextStyle;
    /**
     * The Dossier names that follow are separate style entries, each mirrored by one line. A
     * rename in the resources shows up as a compile error on exactly the matching line.
     */
    public static final int DossierLibrarySelectedCheckBoxIconStyle = com.ralrerix.android.R.style.DossierLibrarySelectedCheckBoxIconStyle;
    public static final int DossierLoginActivityStyle = com.ralrerix.android.R.style.DossierLoginActivityStyle;
    public static final int DossierLoginIconStyle = com.ralrerix.android.R.style.DossierLoginIconStyle;
    public static final int DossierLoginModeStyle = com.ralrerix.android.R.style.DossierLoginModeStyle;
    public static final int DossierLoginServerListIconStyle = com.ralrerix.android.R.style.DossierLoginServerListIconStyle;
    public static final int DossierSwitchFolderAnimation = com.ralrerix.android.R.style.DossierSwitchFolderAnimation;
    public static final int FilterIconStyle = com.ralrerix.android.R.style.FilterIconStyle;
    public static final int FilterPanelCheckStyle = com.ralrerix.android.R.style.FilterPanelCheckStyle;
    /**
     * GridActionPopover and its TitleStyle and TitleStyle_TabTitle entries are three IDs. In the
     * resource declarations their dotted names would read GridActionPopover.TitleStyle and so on.
     */
    public static final int GridActionPopover = com.ralrerix.android.R.style.GridActionPopover;
    public static final int GridActionPopover_TitleStyle = com.ralrerix.android.R.style.GridActionPopover_TitleStyle;
    public static final int GridActionPopover_TitleStyle_TabTitle = com.ralrerix.android.R.style.GridActionPopover_TitleStyle_TabTitle;
    /**
     * InfoBar and InfoBarMessage are separate names. The longer one is not derived from the
     * shorter, so each is listed and copied by itself.
     */
    public static final int InfoBar = com.ralrerix.android.R.style.InfoBar;
    public static final int InfoBarMessage = com.ralrerix.android.R.style.InfoBarMessage;
    /**
     * Blank final, set by the InfoWindowOperationStyle assignment in the static block. It is not a
     * constant expression, so a switch such as case StyleResources.InfoWindowOperationStyle: does
     * not compile. Compare with if statements instead.
     */
    public static final int InfoWindowOperationStyle;
    public static final int LibrarySearchFilterByUpdateTimeTabWidgetStyle = com.ralrerix.android.R.style.LibrarySearchFilterByUpdateTimeTabWidgetStyle;
    public static final int LightToolbarStyle = com.ralrerix.android.R.style.LightToolbarStyle;
    public static final int LoginActivityActionBar = com.ralrerix.android.R.style.LoginActivityActionBar;
    public static final int LoginActivityTheme = com.ralrerix.android.R.style.LoginActivityTheme;
    /**
     * MSTRNativeTheme is used exactly as R names it. The capitalisation of the field must match R,
     * because Java identifiers are case sensitive.
     */
    public static final int MSTRNativeTheme = com.ralrerix.android.R.style.MSTRNativeTheme;
    public static final int MenuIconStyle = com.ralrerix.android.R.style.MenuIconStyle;
    /**
     * MstrStartupActivityStyle differs in case from the MSTR prefix on the line above. Both must
     * keep R's spelling, and neither can be rewritten to match the other.
     */
    public static final int MstrStartupActivityStyle = com.ralrerix.android.R.style.MstrStartupActivityStyle;
    public static final int MultimediaActionBarStyle = com.ralrerix.android.R.style.MultimediaActionBarStyle;
    public static final int MultimediaActionButton = com.ralrerix.android.R.style.MultimediaActionButton;
    /**
     * Blank final, assigned once in the static block. Until class initialization reaches that
     * line, MultimediaFileOpenTheme reads as 0. Android's theme calls treat 0 as no resource, so
     * an early read would not point to any style.
     */
    public static final int MultimediaFileOpenTheme;
    public static final int MyCustomTabLayout = com.ralrerix.android.R.style.MyCustomTabLayout;
    /**
     * The Platform_ names mirror platform-level styles one per line. The Platform_V entries keep
     * their version-like tokens as part of the name, like the Base_V groups above.
     */
    public static final int Platform_AppCompat = com.ralrerix.android.R.style.Platform_AppCompat;
    public static final int Platform_AppCompat_Light = com.ralrerix.android.R.style.Platform_AppCompat_Light;
    public static final int Platform_MaterialComponents = com.ralrerix.android.R.style.Platform_MaterialComponents;
    public static final int Platform_MaterialComponents_Dialog = com.ralrerix.android.R.style.Platform_MaterialComponents_Dialog;
    public static final int Platform_MaterialComponents_Light = com.ralrerix.android.R.style.Platform_MaterialComponents_Light;
    public static final int Platform_MaterialComponents_Light_Dialog = com.ralrerix.android.R.style.Platform_MaterialComponents_Light_Dialog;
    public static final int Platform_ThemeOverlay_AppCompat = com.ralrerix.android.R.style.Platform_ThemeOverlay_AppCompat;
    public static final int Platform_ThemeOverlay_AppCompat_Dark = com.ralrerix.android.R.style.Platform_ThemeOverlay_AppCompat_Dark;
    public static final int Platform_ThemeOverlay_AppCompat_Light = com.ralrerix.android.R.style.Platform_ThemeOverlay_AppCompat_Light;
    public static final int Platform_V21_AppCompat = com.ralrerix.android.R.style.Platform_V21_AppCompat;
    public static final int Platform_V21_AppCompat_Light = com.ralrerix.android.R.style.Platform_V21_AppCompat_Light;
    public static final int Platform_V25_AppCompat = com.ralrerix.android.R.style.Platform_V25_AppCompat;
    public static final int Platform_V25_AppCompat_Light = com.ralrerix.android.R.style.Platform_V25_AppCompat_Light;
    /**
     * Platform_Widget_AppCompat_Spinner is a widget style within the Platform_ group. It is still
     * a separate ID from Base_Widget_AppCompat_Spinner and Widget_AppCompat_Spinner.
     */
    public static final int Platform_Widget_AppCompat_Spinner = com.ralrerix.android.R.style.Platform_Widget_AppCompat_Spinner;
    /**
     * Blank final, set in the static block by the PopupWindowAnim assignment. Since it is never a
     * constant, an annotation such as one that takes a style resource ID cannot use
     * StyleResources.PopupWindowAnim as its element value.
     */
    public static final int PopupWindowAnim;
    /**
     * ProgressBarAppTheme, PromptMaterialTouchFeedBack and PromptSubPanelCheckStyle are plain
     * copies. Their spelling, including the capital B in FeedBack, must match R exactly.
     */
    public static final int ProgressBarAppTheme = com.ralrerix.android.R.style.ProgressBarAppTheme;
    public static final int PromptMaterialTouchFeedBack = com.ralrerix.android.R.style.PromptMaterialTouchFeedBack;
    public static final int PromptSubPanelCheckStyle = com.ralrerix.android.R.style.PromptSubPanelCheckStyle;
    /**
     * RadioButton here is a top-level style name. It is not the same resource as
     * Base_Widget_AppCompat_CompoundButton_RadioButton or
     * Widget_AppCompat_CompoundButton_RadioButton.
     */
    public static final int RadioButton = com.ralrerix.android.R.style.RadioButton;
    /**
     * Blank final, assigned in the static block. RSDActivityTheme keeps R's capitalisation. The
     * field line and its assignment line must use the same name, or the compiler reports both an
     * unassigned field and an unknown symbol.
     */
    public static final int RSDActivityTheme;
    /**
     * The RtlOverlay_ and RtlUnderlay_ names are copied one by one. Any direction-dependent
     * behaviour comes from the resources when the style is applied, and each of these ints is the
     * same on every device.
     */
    public static final int RtlOverlay_DialogWindowTitle_AppCompat = com.ralrerix.android.R.style.RtlOverlay_DialogWindowTitle_AppCompat;
    public static final int RtlOverlay_Widget_AppCompat_ActionBar_TitleItem = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_ActionBar_TitleItem;
    public static final int RtlOverlay_Widget_AppCompat_DialogTitle_Icon = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_DialogTitle_Icon;
    /**
     * PopupMenuItem and its InternalGroup, Shortcut, SubmenuArrow, Text and Title children are six
     * separate IDs. Each one breaks compilation on its own line if its resource disappears.
     */
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Shortcut = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_Shortcut;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Text = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_Text;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Title = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_Title;
    /**
     * The Search_DropDown entries, with Icon1, Icon2, Query and Text, are independent copies. The
     * digits in Icon1 and Icon2 are part of the R names.
     */
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1 = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2 = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Query = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Text = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text;
    public static final int RtlOverlay_Widget_AppCompat_SearchView_MagIcon = com.ralrerix.android.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon;
    public static final int RtlUnderlay_Widget_AppCompat_ActionButton = com.ralrerix.android.R.style.RtlUnderlay_Widget_AppCompat_ActionButton;
    public static final int RtlUnderlay_Widget_AppCompat_ActionButton_Overflow = com.ralrerix.android.R.style.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow;
    /**
     * SearchItemStyle, SearchSortLabelStyle and SearchTabStyle are plain copies with no shared
     * value.
     */
    public static final int SearchItemStyle = com.ralrerix.android.R.style.SearchItemStyle;
    public static final int SearchSortLabelStyle = com.ralrerix.android.R.style.SearchSortLabelStyle;
    public static final int SearchTabStyle = com.ralrerix.android.R.style.SearchTabStyle;
    public static final int SettingsTheme = com.ralrerix.android.R.style.SettingsTheme;
    /**
     * sidePanelLeftButton starts with a lowercase letter because R names it that way. The field
     * mirrors R's casing exactly. It is a different name and resource from
     * searchsidePanelLeftButton further down.
     */
    public static final int sidePanelLeftButton = com.ralrerix.android.R.style.sidePanelLeftButton;
    public static final int sidePanelMidText = com.ralrerix.android.R.style.sidePanelMidText;
    public static final int sidePanelRightText = com.ralrerix.android.R.style.sidePanelRightText;
    public static final int SnacktivityTheme = com.ralrerix.android.R.style.SnacktivityTheme;
    /**
     * An underscore in spinner_item may come from an underscore or from a dot in the resource
     * name, since R writes both the same way. The Java name only has to equal the R name.
     */
    public static final int spinner_item = com.ralrerix.android.R.style.spinner_item;
    public static final int spinner_subtitle = com.ralrerix.android.R.style.spinner_subtitle;
    public static final int spinner_title = com.ralrerix.android.R.style.spinner_title;
    /**
     * SpinnerStyle and the lowercase spinner_ names above are unrelated R fields, despite the
     * shared word.
     */
    public static final int SpinnerStyle = com.ralrerix.android.R.style.SpinnerStyle;
    /**
     * The TextAppearance_AppCompat group mirrors the names without the Base_ prefix.
     * TextAppearance_AppCompat and Base_TextAppearance_AppCompat are different resources with
     * different IDs, so a caller must pick the one it means.
     */
    public static final int TextAppearance_AppCompat = com.ralrerix.android.R.style.TextAppearance_AppCompat;
    public static final int TextAppearance_AppCompat_Body1 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Body1;
    public static final int TextAppearance_AppCompat_Body2 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Body2;
    public static final int TextAppearance_AppCompat_Button = com.ralrerix.android.R.style.TextAppearance_AppCompat_Button;
    public static final int TextAppearance_AppCompat_Caption = com.ralrerix.android.R.style.TextAppearance_AppCompat_Caption;
    public static final int TextAppearance_AppCompat_Display1 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Display1;
    public static final int TextAppearance_AppCompat_Display2 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Display2;
    public static final int TextAppearance_AppCompat_Display3 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Display3;
    public static final int TextAppearance_AppCompat_Display4 = com.ralrerix.android.R.style.TextAppearance_AppCompat_Display4;
    public static final int TextAppearance_AppCompat_Headline = com.ralrerix.android.R.style.TextAppearance_AppCompat_Headline;
    public static final int TextAppearance_AppCompat_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Inverse;
    public static final int TextAppearance_AppCompat_Large = com.ralrerix.android.R.style.TextAppearance_AppCompat_Large;
    public static final int TextAppearance_AppCompat_Large_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Large_Inverse;
    /**
     * The TextAppearance_AppCompat_Light_SearchResult names exist here but have no Base_ twin in
     * this class. Each line stands alone and needs no partner elsewhere in this file.
     */
    public static final int TextAppearance_AppCompat_Light_SearchResult_Subtitle = com.ralrerix.android.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle;
    public static final int TextAppearance_AppCompat_Light_SearchResult_Title = com.ralrerix.android.R.style.TextAppearance_AppCompat_Light_SearchResult_Title;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = com.ralrerix.android.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = com.ralrerix.android.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Small;
    public static final int TextAppearance_AppCompat_Medium = com.ralrerix.android.R.style.TextAppearance_AppCompat_Medium;
    public static final int TextAppearance_AppCompat_Medium_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Medium_Inverse;
    public static final int TextAppearance_AppCompat_Menu = com.ralrerix.android.R.style.TextAppearance_AppCompat_Menu;
    public static final int TextAppearance_AppCompat_SearchResult_Subtitle = com.ralrerix.android.R.style.TextAppearance_AppCompat_SearchResult_Subtitle;
    public static final int TextAppearance_AppCompat_SearchResult_Title = com.ralrerix.android.R.style.TextAppearance_AppCompat_SearchResult_Title;
    public static final int TextAppearance_AppCompat_Small = com.ralrerix.android.R.style.TextAppearance_AppCompat_Small;
    public static final int TextAppearance_AppCompat_Small_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Small_Inverse;
    public static final int TextAppearance_AppCompat_Subhead = com.ralrerix.android.R.style.TextAppearance_AppCompat_Subhead;
    public static final int TextAppearance_AppCompat_Subhead_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Subhead_Inverse;
    public static final int TextAppearance_AppCompat_Title = com.ralrerix.android.R.style.TextAppearance_AppCompat_Title;
    public static final int TextAppearance_AppCompat_Title_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Title_Inverse;
    public static final int TextAppearance_AppCompat_Tooltip = com.ralrerix.android.R.style.TextAppearance_AppCompat_Tooltip;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Menu = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionMode_Subtitle;
    /**
     * ActionMode_Subtitle_Inverse and ActionMode_Title_Inverse have no Base_ twins in this class
     * either. That does not matter, because no field refers to another.
     */
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionMode_Title;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse;
    public static final int TextAppearance_AppCompat_Widget_Button = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_Button;
    public static final int TextAppearance_AppCompat_Widget_Button_Borderless_Colored = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_Button_Borderless_Colored;
    public static final int TextAppearance_AppCompat_Widget_Button_Colored = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_Button_Colored;
    public static final int TextAppearance_AppCompat_Widget_Button_Inverse = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_Button_Inverse;
    public static final int TextAppearance_AppCompat_Widget_DropDownItem = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_DropDownItem;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Header = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_PopupMenu_Header;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Large = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_PopupMenu_Large;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Small = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_PopupMenu_Small;
    public static final int TextAppearance_AppCompat_Widget_Switch = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_Switch;
    public static final int TextAppearance_AppCompat_Widget_TextView_SpinnerItem = com.ralrerix.android.R.style.TextAppearance_AppCompat_Widget_TextView_SpinnerItem;
    /**
     * The TextAppearance_Compat_Notification group mirrors notification text styles. The _Media
     * variants are separate IDs from the entries without the suffix.
     */
    public static final int TextAppearance_Compat_Notification = com.ralrerix.android.R.style.TextAppearance_Compat_Notification;
    public static final int TextAppearance_Compat_Notification_Info = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Info;
    public static final int TextAppearance_Compat_Notification_Info_Media = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Info_Media;
    public static final int TextAppearance_Compat_Notification_Line2 = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Line2;
    public static final int TextAppearance_Compat_Notification_Line2_Media = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Line2_Media;
    public static final int TextAppearance_Compat_Notification_Media = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Media;
    public static final int TextAppearance_Compat_Notification_Time = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Time;
    public static final int TextAppearance_Compat_Notification_Time_Media = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Time_Media;
    public static final int TextAppearance_Compat_Notification_Title = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Title;
    public static final int TextAppearance_Compat_Notification_Title_Media = com.ralrerix.android.R.style.TextAppearance_Compat_Notification_Title_Media;
    /**
     * The TextAppearance_Design_ entries, from CollapsingToolbar_Expanded through Tab, copy one R
     * field each.
     */
    public static final int TextAppearance_Design_CollapsingToolbar_Expanded = com.ralrerix.android.R.style.TextAppearance_Design_CollapsingToolbar_Expanded;
    public static final int TextAppearance_Design_Counter = com.ralrerix.android.R.style.TextAppearance_Design_Counter;
    /**
     * Counter and Counter_Overflow are two IDs. Choosing between them when a count overflows is up
     * to the caller, because this class holds values only.
     */
    public static final int TextAppearance_Design_Counter_Overflow = com.ralrerix.android.R.style.TextAppearance_Design_Counter_Overflow;
    public static final int TextAppearance_Design_Error = com.ralrerix.android.R.style.TextAppearance_Design_Error;
    public static final int TextAppearance_Design_HelperText = com.ralrerix.android.R.style.TextAppearance_Design_HelperText;
    public static final int TextAppearance_Design_Hint = com.ralrerix.android.R.style.TextAppearance_Design_Hint;
    public static final int TextAppearance_Design_Snackbar_Message = com.ralrerix.android.R.style.TextAppearance_Design_Snackbar_Message;
    public static final int TextAppearance_Design_Tab = com.ralrerix.android.R.style.TextAppearance_Design_Tab;
    /**
     * The TextAppearance_MaterialComponents group follows. The numbered entries Body1 and Body2,
     * Headline1 to Headline6, and Subtitle1 and Subtitle2 keep their digits as part of the R
     * names.
     */
    public static final int TextAppearance_MaterialComponents_Body1 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Body1;
    public static final int TextAppearance_MaterialComponents_Body2 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Body2;
    public static final int TextAppearance_MaterialComponents_Button = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Button;
    public static final int TextAppearance_MaterialComponents_Caption = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Caption;
    public static final int TextAppearance_MaterialComponents_Chip = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Chip;
    public static final int TextAppearance_MaterialComponents_Headline1 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline1;
    public static final int TextAppearance_MaterialComponents_Headline2 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline2;
    public static final int TextAppearance_MaterialComponents_Headline3 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline3;
    public static final int TextAppearance_MaterialComponents_Headline4 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline4;
    public static final int TextAppearance_MaterialComponents_Headline5 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline5;
    public static final int TextAppearance_MaterialComponents_Headline6 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Headline6;
    public static final int TextAppearance_MaterialComponents_Overline = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Overline;
    public static final int TextAppearance_MaterialComponents_Subtitle1 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Subtitle1;
    public static final int TextAppearance_MaterialComponents_Subtitle2 = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Subtitle2;
    public static final int TextAppearance_MaterialComponents_Tab = com.ralrerix.android.R.style.TextAppearance_MaterialComponents_Tab;
    /**
     * These three TextAppearance_Widget_AppCompat names mirror the
     * Base_TextAppearance_Widget_AppCompat ones above. As with every Base_ pair, they are distinct
     * IDs.
     */
    public static final int TextAppearance_Widget_AppCompat_ExpandedMenu_Item = com.ralrerix.android.R.style.TextAppearance_Widget_AppCompat_ExpandedMenu_Item;
    public static final int TextAppearance_Widget_AppCompat_Toolbar_Subtitle = com.ralrerix.android.R.style.TextAppearance_Widget_AppCompat_Toolbar_Subtitle;
    public static final int TextAppearance_Widget_AppCompat_Toolbar_Title = com.ralrerix.android.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title;
    /**
     * The Theme_ group holds theme IDs such as the int passed to Context.setTheme. setTheme
     * normally has to be called before the views are inflated for the theme to take effect. That
     * is a platform rule, and this class does not enforce it.
     */
    public static final int Theme_AppCompat = com.ralrerix.android.R.style.Theme_AppCompat;
    public static final int Theme_AppCompat_CompactMenu = com.ralrerix.android.R.style.Theme_AppCompat_CompactMenu;
    /**
     * The DayNight themes are single IDs. Android chooses the day or night definition when the
     * theme is resolved, so the int here does not change with the device's mode.
     */
    public static final int Theme_AppCompat_DayNight = com.ralrerix.android.R.style.Theme_AppCompat_DayNight;
    public static final int Theme_AppCompat_DayNight_DarkActionBar = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_DarkActionBar;
    public static final int Theme_AppCompat_DayNight_Dialog = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_Dialog;
    public static final int Theme_AppCompat_DayNight_Dialog_Alert = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_Dialog_Alert;
    public static final int Theme_AppCompat_DayNight_Dialog_MinWidth = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_Dialog_MinWidth;
    public static final int Theme_AppCompat_DayNight_DialogWhenLarge = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_DialogWhenLarge;
    public static final int Theme_AppCompat_DayNight_NoActionBar = com.ralrerix.android.R.style.Theme_AppCompat_DayNight_NoActionBar;
    public static final int Theme_AppCompat_Dialog = com.ralrerix.android.R.style.Theme_AppCompat_Dialog;
    public static final int Theme_AppCompat_Dialog_Alert = com.ralrerix.android.R.style.Theme_AppCompat_Dialog_Alert;
    public static final int Theme_AppCompat_Dialog_MinWidth = com.ralrerix.android.R.style.Theme_AppCompat_Dialog_MinWidth;
    /**
     * DialogWhenLarge, like the other size-dependent names, is one ID. Android decides which
     * resource definition applies when the theme is used, not when this field is read.
     */
    public static final int Theme_AppCompat_DialogWhenLarge = com.ralrerix.android.R.style.Theme_AppCompat_DialogWhenLarge;
    public static final int Theme_AppCompat_Light = com.ralrerix.android.R.style.Theme_AppCompat_Light;
    public static final int Theme_AppCompat_Light_DarkActionBar = com.ralrerix.android.R.style.Theme_AppCompat_Light_DarkActionBar;
    public static final int Theme_AppCompat_Light_Dialog = com.ralrerix.android.R.style.Theme_AppCompat_Light_Dialog;
    public static final int Theme_AppCompat_Light_Dialog_Alert = com.ralrerix.android.R.style.Theme_AppCompat_Light_Dialog_Alert;
    public static final int Theme_AppCompat_Light_Dialog_MinWidth = com.ralrerix.android.R.style.Theme_AppCompat_Light_Dialog_MinWidth;
    public static final int Theme_AppCompat_Light_DialogWhenLarge = com.ralrerix.android.R.style.Theme_AppCompat_Light_DialogWhenLarge;
    /**
     * NoActionBar variants are separate themes. Light_NoActionBar and NoActionBar are two IDs, and
     * neither one can stand in for the other.
     */
    public static final int Theme_AppCompat_Light_NoActionBar = com.ralrerix.android.R.style.Theme_AppCompat_Light_NoActionBar;
    public static final int Theme_AppCompat_NoActionBar = com.ralrerix.android.R.style.Theme_AppCompat_NoActionBar;
    /**
     * The Theme_Design names follow. BottomSheetDialog and NoActionBar appear in both the dark and
     * the Light variant, each as its own field.
     */
    public static final int Theme_Design = com.ralrerix.android.R.style.Theme_Design;
    public static final int Theme_Design_BottomSheetDialog = com.ralrerix.android.R.style.Theme_Design_BottomSheetDialog;
    public static final int Theme_Design_Light = com.ralrerix.android.R.style.Theme_Design_Light;
    public static final int Theme_Design_Light_BottomSheetDialog = com.ralrerix.android.R.style.Theme_Design_Light_BottomSheetDialog;
    public static final int Theme_Design_Light_NoActionBar = com.ralrerix.android.R.style.Theme_Design_Light_NoActionBar;
    public static final int Theme_Design_NoActionBar = com.ralrerix.android.R.style.Theme_Design_NoActionBar;
    /**
     * The Theme_MaterialComponents group follows. The _Bridge names are distinct resources from
     * those without the suffix.
     */
    public static final int Theme_MaterialComponents = com.ralrerix.android.R.style.Theme_MaterialComponents;
    public static final int Theme_MaterialComponents_BottomSheetDialog = com.ralrerix.android.R.style.Theme_MaterialComponents_BottomSheetDialog;
    public static final int Theme_MaterialComponents_Bridge = com.ralrerix.android.R.style.Theme_MaterialComponents_Bridge;
    public static final int Theme_MaterialComponents_CompactMenu = com.ralrerix.android.R.style.Theme_MaterialComponents_CompactMenu;
    public static final int Theme_MaterialComponents_Dialog = com.ralrerix.android.R.style.Theme_MaterialComponents_Dialog;
    public static final int Theme_MaterialComponents_Dialog_Alert = com.ralrerix.android.R.style.Theme_MaterialComponents_Dialog_Alert;
    public static final int Theme_MaterialComponents_Dialog_MinWidth = com.ralrerix.android.R.style.Theme_MaterialComponents_Dialog_MinWidth;
    public static final int Theme_MaterialComponents_DialogWhenLarge = com.ralrerix.android.R.style.Theme_MaterialComponents_DialogWhenLarge;
    public static final int Theme_MaterialComponents_Light = com.ralrerix.android.R.style.Theme_MaterialComponents_Light;
    public static final int Theme_MaterialComponents_Light_BottomSheetDialog = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_BottomSheetDialog;
    public static final int Theme_MaterialComponents_Light_Bridge = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_Bridge;
    public static final int Theme_MaterialComponents_Light_DarkActionBar = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_DarkActionBar;
    public static final int Theme_MaterialComponents_Light_DarkActionBar_Bridge = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_DarkActionBar_Bridge;
    public static final int Theme_MaterialComponents_Light_Dialog = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_Dialog;
    public static final int Theme_MaterialComponents_Light_Dialog_Alert = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_Dialog_Alert;
    public static final int Theme_MaterialComponents_Light_Dialog_MinWidth = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_Dialog_MinWidth;
    public static final int Theme_MaterialComponents_Light_DialogWhenLarge = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_DialogWhenLarge;
    public static final int Theme_MaterialComponents_Light_NoActionBar = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_NoActionBar;
    public static final int Theme_MaterialComponents_Light_NoActionBar_Bridge = com.ralrerix.android.R.style.Theme_MaterialComponents_Light_NoActionBar_Bridge;
    public static final int Theme_MaterialComponents_NoActionBar = com.ralrerix.android.R.style.Theme_MaterialComponents_NoActionBar;
    public static final int Theme_MaterialComponents_NoActionBar_Bridge = com.ralrerix.android.R.style.Theme_MaterialComponents_NoActionBar_Bridge;
    /**
     * ThemeDarkWithActionBar has no underscore, so it is a single-segment style name in R. It sits
     * here only by name, and no nearby field depends on it.
     */
    public static final int ThemeDarkWithActionBar = com.ralrerix.android.R.style.ThemeDarkWithActionBar;
    /**
     * The ThemeOverlay_ group follows. Overlay IDs are plain style ints, and whether they are
     * applied as an overlay or as a whole theme depends on the calling code.
     */
    public static final int ThemeOverlay_AppCompat = com.ralrerix.android.R.style.ThemeOverlay_AppCompat;
    public static final int ThemeOverlay_AppCompat_ActionBar = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_ActionBar;
    public static final int ThemeOverlay_AppCompat_Dark = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_Dark;
    public static final int ThemeOverlay_AppCompat_Dark_ActionBar = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_Dark_ActionBar;
    public static final int ThemeOverlay_AppCompat_DayNight = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_DayNight;
    public static final int ThemeOverlay_AppCompat_DayNight_ActionBar = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_DayNight_ActionBar;
    public static final int ThemeOverlay_AppCompat_Dialog = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_Dialog;
    public static final int ThemeOverlay_AppCompat_Dialog_Alert = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_Dialog_Alert;
    public static final int ThemeOverlay_AppCompat_Light = com.ralrerix.android.R.style.ThemeOverlay_AppCompat_Light;
    public static final int ThemeOverlay_MaterialComponents = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents;
    public static final int ThemeOverlay_MaterialComponents_ActionBar = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_ActionBar;
    public static final int ThemeOverlay_MaterialComponents_Dark = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_Dark;
    public static final int ThemeOverlay_MaterialComponents_Dark_ActionBar = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_Dark_ActionBar;
    public static final int ThemeOverlay_MaterialComponents_Dialog = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_Dialog;
    public static final int ThemeOverlay_MaterialComponents_Dialog_Alert = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_Dialog_Alert;
    public static final int ThemeOverlay_MaterialComponents_Light = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_Light;
    /**
     * The TextInputEditText overlays come as plain, FilledBox, FilledBox_Dense, OutlinedBox and
     * OutlinedBox_Dense. That makes five separate IDs, matching five R fields.
     */
    public static final int ThemeOverlay_MaterialComponents_TextInputEditText = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_TextInputEditText;
    public static final int ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox;
    public static final int ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox_Dense = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox_Dense;
    public static final int ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox;
    public static final int ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox_Dense = com.ralrerix.android.R.style.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox_Dense;
    /**
     * TutorialsDialogFragmentAnimation, UndoBarButton and UndoButton are plain copies.
     * UndoBarButton and UndoButton are different names and hold different resources.
     */
    public static final int TutorialsDialogFragmentAnimation = com.ralrerix.android.R.style.TutorialsDialogFragmentAnimation;
    public static final int UndoBarButton = com.ralrerix.android.R.style.UndoBarButton;
    public static final int UndoButton = com.ralrerix.android.R.style.UndoButton;
    /**
     * The Widget_AppCompat group holds the widget style names without the Base_ prefix. Each is
     * its own resource and is not interchangeable with its Base_ namesake.
     */
    public static final int Widget_AppCompat_ActionBar = com.ralrerix.android.R.style.Widget_AppCompat_ActionBar;
    public static final int Widget_AppCompat_ActionBar_Solid = com.ralrerix.android.R.style.Widget_AppCompat_ActionBar_Solid;
    public static final int Widget_AppCompat_ActionBar_TabBar = com.ralrerix.android.R.style.Widget_AppCompat_ActionBar_TabBar;
    public static final int Widget_AppCompat_ActionBar_TabText = com.ralrerix.android.R.style.Widget_AppCompat_ActionBar_TabText;
    public static final int Widget_AppCompat_ActionBar_TabView = com.ralrerix.android.R.style.Widget_AppCompat_ActionBar_TabView;
    public static final int Widget_AppCompat_ActionButton = com.ralrerix.android.R.style.Widget_AppCompat_ActionButton;
    public static final int Widget_AppCompat_ActionButton_CloseMode = com.ralrerix.android.R.style.Widget_AppCompat_ActionButton_CloseMode;
    public static final int Widget_AppCompat_ActionButton_Overflow = com.ralrerix.android.R.style.Widget_AppCompat_ActionButton_Overflow;
    public static final int Widget_AppCompat_ActionMode = com.ralrerix.android.R.style.Widget_AppCompat_ActionMode;
    public static final int Widget_AppCompat_ActivityChooserView = com.ralrerix.android.R.style.Widget_AppCompat_ActivityChooserView;
    public static final int Widget_AppCompat_AutoCompleteTextView = com.ralrerix.android.R.style.Widget_AppCompat_AutoCompleteTextView;
    public static final int Widget_AppCompat_Button = com.ralrerix.android.R.style.Widget_AppCompat_Button;
    public static final int Widget_AppCompat_Button_Borderless = com.ralrerix.android.R.style.Widget_AppCompat_Button_Borderless;
    public static final int Widget_AppCompat_Button_Borderless_Colored = com.ralrerix.android.R.style.Widget_AppCompat_Button_Borderless_Colored;
    public static final int Widget_AppCompat_Button_ButtonBar_AlertDialog = com.ralrerix.android.R.style.Widget_AppCompat_Button_ButtonBar_AlertDialog;
    public static final int Widget_AppCompat_Button_Colored = com.ralrerix.android.R.style.Widget_AppCompat_Button_Colored;
    public static final int Widget_AppCompat_Button_Small = com.ralrerix.android.R.style.Widget_AppCompat_Button_Small;
    public static final int Widget_AppCompat_ButtonBar = com.ralrerix.android.R.style.Widget_AppCompat_ButtonBar;
    public static final int Widget_AppCompat_ButtonBar_AlertDialog = com.ralrerix.android.R.style.Widget_AppCompat_ButtonBar_AlertDialog;
    public static final int Widget_AppCompat_CompoundButton_CheckBox = com.ralrerix.android.R.style.Widget_AppCompat_CompoundButton_CheckBox;
    public static final int Widget_AppCompat_CompoundButton_RadioButton = com.ralrerix.android.R.style.Widget_AppCompat_CompoundButton_RadioButton;
    public static final int Widget_AppCompat_CompoundButton_Switch = com.ralrerix.android.R.style.Widget_AppCompat_CompoundButton_Switch;
    public static final int Widget_AppCompat_DrawerArrowToggle = com.ralrerix.android.R.style.Widget_AppCompat_DrawerArrowToggle;
    public static final int Widget_AppCompat_DropDownItem_Spinner = com.ralrerix.android.R.style.Widget_AppCompat_DropDownItem_Spinner;
    public static final int Widget_AppCompat_EditText = com.ralrerix.android.R.style.Widget_AppCompat_EditText;
    public static final int Widget_AppCompat_ImageButton = com.ralrerix.android.R.style.Widget_AppCompat_ImageButton;
    public static final int Widget_AppCompat_Light_ActionBar = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar;
    public static final int Widget_AppCompat_Light_ActionBar_Solid = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_Solid;
    /**
     * Several Light_ entries carry an _Inverse suffix, such as ActionBar_Solid_Inverse and
     * TabBar_Inverse, that none of the Base_ widget names have. Each is still a single copy of its
     * R field.
     */
    public static final int Widget_AppCompat_Light_ActionBar_Solid_Inverse = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_Solid_Inverse;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabBar;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar_Inverse = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabBar_Inverse;
    public static final int Widget_AppCompat_Light_ActionBar_TabText = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabText;
    public static final int Widget_AppCompat_Light_ActionBar_TabText_Inverse = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabText_Inverse;
    public static final int Widget_AppCompat_Light_ActionBar_TabView = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabView;
    public static final int Widget_AppCompat_Light_ActionBar_TabView_Inverse = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionBar_TabView_Inverse;
    public static final int Widget_AppCompat_Light_ActionButton = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionButton;
    public static final int Widget_AppCompat_Light_ActionButton_CloseMode = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionButton_CloseMode;
    public static final int Widget_AppCompat_Light_ActionButton_Overflow = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionButton_Overflow;
    public static final int Widget_AppCompat_Light_ActionMode_Inverse = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActionMode_Inverse;
    public static final int Widget_AppCompat_Light_ActivityChooserView = com.ralrerix.android.R.style.Widget_AppCompat_Light_ActivityChooserView;
    public static final int Widget_AppCompat_Light_AutoCompleteTextView = com.ralrerix.android.R.style.Widget_AppCompat_Light_AutoCompleteTextView;
    public static final int Widget_AppCompat_Light_DropDownItem_Spinner = com.ralrerix.android.R.style.Widget_AppCompat_Light_DropDownItem_Spinner;
    public static final int Widget_AppCompat_Light_ListPopupWindow = com.ralrerix.android.R.style.Widget_AppCompat_Light_ListPopupWindow;
    public static final int Widget_AppCompat_Light_ListView_DropDown = com.ralrerix.android.R.style.Widget_AppCompat_Light_ListView_DropDown;
    public static final int Widget_AppCompat_Light_PopupMenu = com.ralrerix.android.R.style.Widget_AppCompat_Light_PopupMenu;
    public static final int Widget_AppCompat_Light_PopupMenu_Overflow = com.ralrerix.android.R.style.Widget_AppCompat_Light_PopupMenu_Overflow;
    public static final int Widget_AppCompat_Light_SearchView = com.ralrerix.android.R.style.Widget_AppCompat_Light_SearchView;
    /**
     * Widget_AppCompat_Light_Spinner_DropDown_ActionBar and
     * Widget_AppCompat_Spinner_DropDown_ActionBar further down differ only by Light_. They are
     * separate R entries.
     */
    public static final int Widget_AppCompat_Light_Spinner_DropDown_ActionBar = com.ralrerix.android.R.style.Widget_AppCompat_Light_Spinner_DropDown_ActionBar;
    public static final int Widget_AppCompat_ListMenuView = com.ralrerix.android.R.style.Widget_AppCompat_ListMenuView;
    public static final int Widget_AppCompat_ListPopupWindow = com.ralrerix.android.R.style.Widget_AppCompat_ListPopupWindow;
    public static final int Widget_AppCompat_ListView = com.ralrerix.android.R.style.Widget_AppCompat_ListView;
    public static final int Widget_AppCompat_ListView_DropDown = com.ralrerix.android.R.style.Widget_AppCompat_ListView_DropDown;
    public static final int Widget_AppCompat_ListView_Menu = com.ralrerix.android.R.style.Widget_AppCompat_ListView_Menu;
    public static final int Widget_AppCompat_PopupMenu = com.ralrerix.android.R.style.Widget_AppCompat_PopupMenu;
    public static final int Widget_AppCompat_PopupMenu_Overflow = com.ralrerix.android.R.style.Widget_AppCompat_PopupMenu_Overflow;
    public static final int Widget_AppCompat_PopupWindow = com.ralrerix.android.R.style.Widget_AppCompat_PopupWindow;
    public static final int Widget_AppCompat_ProgressBar = com.ralrerix.android.R.style.Widget_AppCompat_ProgressBar;
    public static final int Widget_AppCompat_ProgressBar_Horizontal = com.ralrerix.android.R.style.Widget_AppCompat_ProgressBar_Horizontal;
    public static final int Widget_AppCompat_RatingBar = com.ralrerix.android.R.style.Widget_AppCompat_RatingBar;
    public static final int Widget_AppCompat_RatingBar_Indicator = com.ralrerix.android.R.style.Widget_AppCompat_RatingBar_Indicator;
    public static final int Widget_AppCompat_RatingBar_Small = com.ralrerix.android.R.style.Widget_AppCompat_RatingBar_Small;
    public static final int Widget_AppCompat_SearchView = com.ralrerix.android.R.style.Widget_AppCompat_SearchView;
    public static final int Widget_AppCompat_SearchView_ActionBar = com.ralrerix.android.R.style.Widget_AppCompat_SearchView_ActionBar;
    public static final int Widget_AppCompat_SeekBar = com.ralrerix.android.R.style.Widget_AppCompat_SeekBar;
    public static final int Widget_AppCompat_SeekBar_Discrete = com.ralrerix.android.R.style.Widget_AppCompat_SeekBar_Discrete;
    public static final int Widget_AppCompat_Spinner = com.ralrerix.android.R.style.Widget_AppCompat_Spinner;
    public static final int Widget_AppCompat_Spinner_DropDown = com.ralrerix.android.R.style.Widget_AppCompat_Spinner_DropDown;
    public static final int Widget_AppCompat_Spinner_DropDown_ActionBar = com.ralrerix.android.R.style.Widget_AppCompat_Spinner_DropDown_ActionBar;
    public static final int Widget_AppCompat_Spinner_Underlined = com.ralrerix.android.R.style.Widget_AppCompat_Spinner_Underlined;
    public static final int Widget_AppCompat_TextView = com.ralrerix.android.R.style.Widget_AppCompat_TextView;
    public static final int Widget_AppCompat_TextView_SpinnerItem = com.ralrerix.android.R.style.Widget_AppCompat_TextView_SpinnerItem;
    public static final int Widget_AppCompat_Toolbar = com.ralrerix.android.R.style.Widget_AppCompat_Toolbar;
    public static final int Widget_AppCompat_Toolbar_Button_Navigation = com.ralrerix.android.R.style.Widget_AppCompat_Toolbar_Button_Navigation;
    /**
     * Widget_Compat_NotificationActionContainer and NotificationActionText are copied like the
     * rest, and are separate from the TextAppearance_Compat_Notification group above.
     */
    public static final int Widget_Compat_NotificationActionContainer = com.ralrerix.android.R.style.Widget_Compat_NotificationActionContainer;
    public static final int Widget_Compat_NotificationActionText = com.ralrerix.android.R.style.Widget_Compat_NotificationActionText;
    /**
     * The Widget_Design_ entries mirror design widget styles one per line, from AppBarLayout to
     * TextInputLayout.
     */
    public static final int Widget_Design_AppBarLayout = com.ralrerix.android.R.style.Widget_Design_AppBarLayout;
    public static final int Widget_Design_BottomNavigationView = com.ralrerix.android.R.style.Widget_Design_BottomNavigationView;
    public static final int Widget_Design_BottomSheet_Modal = com.ralrerix.android.R.style.Widget_Design_BottomSheet_Modal;
    public static final int Widget_Design_CollapsingToolbar = com.ralrerix.android.R.style.Widget_Design_CollapsingToolbar;
    public static final int Widget_Design_FloatingActionButton = com.ralrerix.android.R.style.Widget_Design_FloatingActionButton;
    public static final int Widget_Design_NavigationView = com.ralrerix.android.R.style.Widget_Design_NavigationView;
    public static final int Widget_Design_ScrimInsetsFrameLayout = com.ralrerix.android.R.style.Widget_Design_ScrimInsetsFrameLayout;
    public static final int Widget_Design_Snackbar = com.ralrerix.android.R.style.Widget_Design_Snackbar;
    public static final int Widget_Design_TabLayout = com.ralrerix.android.R.style.Widget_Design_TabLayout;
    public static final int Widget_Design_TextInputLayout = com.ralrerix.android.R.style.Widget_Design_TextInputLayout;
    /**
     * The Widget_MaterialComponents group follows. The _Colored, _Icon and _Dense suffixes mark
     * separate resources that each get a line.
     */
    public static final int Widget_MaterialComponents_BottomAppBar = com.ralrerix.android.R.style.Widget_MaterialComponents_BottomAppBar;
    public static final int Widget_MaterialComponents_BottomAppBar_Colored = com.ralrerix.android.R.style.Widget_MaterialComponents_BottomAppBar_Colored;
    public static final int Widget_MaterialComponents_BottomNavigationView = com.ralrerix.android.R.style.Widget_MaterialComponents_BottomNavigationView;
    public static final int Widget_MaterialComponents_BottomNavigationView_Colored = com.ralrerix.android.R.style.Widget_MaterialComponents_BottomNavigationView_Colored;
    public static final int Widget_MaterialComponents_BottomSheet_Modal = com.ralrerix.android.R.style.Widget_MaterialComponents_BottomSheet_Modal;
    /**
     * The Button styles include OutlinedButton, TextButton, TextButton_Dialog and
     * UnelevatedButton, each with an _Icon twin. That gives ten IDs in all for this Button family.
     */
    public static final int Widget_MaterialComponents_Button = com.ralrerix.android.R.style.Widget_MaterialComponents_Button;
    public static final int Widget_MaterialComponents_Button_Icon = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_Icon;
    public static final int Widget_MaterialComponents_Button_OutlinedButton = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_OutlinedButton;
    public static final int Widget_MaterialComponents_Button_OutlinedButton_Icon = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_OutlinedButton_Icon;
    public static final int Widget_MaterialComponents_Button_TextButton = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_TextButton;
    public static final int Widget_MaterialComponents_Button_TextButton_Dialog = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_TextButton_Dialog;
    public static final int Widget_MaterialComponents_Button_TextButton_Dialog_Icon = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_TextButton_Dialog_Icon;
    public static final int Widget_MaterialComponents_Button_TextButton_Icon = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_TextButton_Icon;
    public static final int Widget_MaterialComponents_Button_UnelevatedButton = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_UnelevatedButton;
    public static final int Widget_MaterialComponents_Button_UnelevatedButton_Icon = com.ralrerix.android.R.style.Widget_MaterialComponents_Button_UnelevatedButton_Icon;
    public static final int Widget_MaterialComponents_CardView = com.ralrerix.android.R.style.Widget_MaterialComponents_CardView;
    /**
     * The Chip_ variants Action, Choice, Entry and Filter, and ChipGroup, are five IDs. ChipGroup
     * has no underscore between Chip and Group, so it is not a Chip_ child.
     */
    public static final int Widget_MaterialComponents_Chip_Action = com.ralrerix.android.R.style.Widget_MaterialComponents_Chip_Action;
    public static final int Widget_MaterialComponents_Chip_Choice = com.ralrerix.android.R.style.Widget_MaterialComponents_Chip_Choice;
    public static final int Widget_MaterialComponents_Chip_Entry = com.ralrerix.android.R.style.Widget_MaterialComponents_Chip_Entry;
    public static final int Widget_MaterialComponents_Chip_Filter = com.ralrerix.android.R.style.Widget_MaterialComponents_Chip_Filter;
    public static final int Widget_MaterialComponents_ChipGroup = com.ralrerix.android.R.style.Widget_MaterialComponents_ChipGroup;
    public static final int Widget_MaterialComponents_FloatingActionButton = com.ralrerix.android.R.style.Widget_MaterialComponents_FloatingActionButton;
    public static final int Widget_MaterialComponents_NavigationView = com.ralrerix.android.R.style.Widget_MaterialComponents_NavigationView;
    public static final int Widget_MaterialComponents_Snackbar = com.ralrerix.android.R.style.Widget_MaterialComponents_Snackbar;
    public static final int Widget_MaterialComponents_Snackbar_FullWidth = com.ralrerix.android.R.style.Widget_MaterialComponents_Snackbar_FullWidth;
    public static final int Widget_MaterialComponents_TabLayout = com.ralrerix.android.R.style.Widget_MaterialComponents_TabLayout;
    public static final int Widget_MaterialComponents_TabLayout_Colored = com.ralrerix.android.R.style.Widget_MaterialComponents_TabLayout_Colored;
    /**
     * The TextInputEditText and TextInputLayout box styles come in FilledBox and OutlinedBox
     * forms, each with a _Dense twin. They are distinct from the ThemeOverlay entries of the same
     * shape.
     */
    public static final int Widget_MaterialComponents_TextInputEditText_FilledBox = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputEditText_FilledBox;
    public static final int Widget_MaterialComponents_TextInputEditText_FilledBox_Dense = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputEditText_FilledBox_Dense;
    public static final int Widget_MaterialComponents_TextInputEditText_OutlinedBox = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputEditText_OutlinedBox;
    public static final int Widget_MaterialComponents_TextInputEditText_OutlinedBox_Dense = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputEditText_OutlinedBox_Dense;
    public static final int Widget_MaterialComponents_TextInputLayout_FilledBox = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputLayout_FilledBox;
    public static final int Widget_MaterialComponents_TextInputLayout_FilledBox_Dense = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputLayout_FilledBox_Dense;
    public static final int Widget_MaterialComponents_TextInputLayout_OutlinedBox = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox;
    public static final int Widget_MaterialComponents_TextInputLayout_OutlinedBox_Dense = com.ralrerix.android.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox_Dense;
    public static final int Widget_MaterialComponents_Toolbar = com.ralrerix.android.R.style.Widget_MaterialComponents_Toolbar;
    /**
     * Widget_Support_CoordinatorLayout is a single copy that closes the uppercase Widget_ names.
     * The lowercase names that follow mirror R names that begin with a small letter.
     */
    public static final int Widget_Support_CoordinatorLayout = com.ralrerix.android.R.style.Widget_Support_CoordinatorLayout;
    /**
     * The advanceSetting names start with a lowercase letter because R spells them so. The field
     * name must keep that exact case, or it points at a different, nonexistent R field.
     */
    public static final int advanceSettingHint = com.ralrerix.android.R.style.advanceSettingHint;
    /**
     * Blank final, assigned in the static block. advanceSettingIsCurrentServer and the field below
     * are both runtime-initialized. Neither can be a case label, so code that tells the two apart
     * has to compare them with ==.
     */
    public static final int advanceSettingIsCurrentServer;
    /**
     * Blank final, paired by name with the field above. Each has its own assignment in the static
     * block, and removing either assignment makes only that field fail the definite-assignment
     * check.
     */
    public static final int advanceSettingIsNotCurrentServer;
    public static final int advanceSettingLogInfo = com.ralrerix.android.R.style.advanceSettingLogInfo;
    public static final int advanceSettingLogLevel = com.ralrerix.android.R.style.advanceSettingLogLevel;
    public static final int advanceSettingNewServerItemSecondLineText = com.ralrerix.android.R.style.advanceSettingNewServerItemSecondLineText;
    public static final int advanceSettingServerInfoItemInputText = com.ralrerix.android.R.style.advanceSettingServerInfoItemInputText;
    public static final int advanceSettingServerInfoItemTitle = com.ralrerix.android.R.style.advanceSettingServerInfoItemTitle;
    public static final int advanceSettingSwitch = com.ralrerix.android.R.style.advanceSettingSwitch;
    public static final int advanceSettingText = com.ralrerix.android.R.style.advanceSettingText;
    public static final int advanceSettingTitle = com.ralrerix.android.R.style.advanceSettingTitle;
    /**
     * Blank final, set in the static block. collaborationPopUpWindowAnimation is read through the
     * field at run time. The first such read from another class triggers this class's
     * initialization if nothing has triggered it yet.
     */
    public static final int collaborationPopUpWindowAnimation;
    /**
     * Blank final, assigned in the static block under the same name. The field name and the R
     * field it copies must both match the R spelling exactly.
     */
    public static final int commentWrittingDialog;
    /**
     * The customAction names keep R's mixed capitalisation. customActionBarStyle has a capital B
     * while customActionbarOverflowStyle has a small b, so each field must copy its own R
     * spelling.
     */
    public static final int customActionBarStyle = com.ralrerix.android.R.style.customActionBarStyle;
    public static final int customActionbarOverflowStyle = com.ralrerix.android.R.style.customActionbarOverflowStyle;
    public static final int customActionbarTabTextStyle = com.ralrerix.android.R.style.customActionbarTabTextStyle;
    public static final int customActionbarTextStyle = com.ralrerix.android.R.style.customActionbarTextStyle;
    public static final int customAlertDialogTheme = com.ralrerix.android.R.style.customAlertDialogTheme;
    /**
     * dialog_button and dialogConfirmButton are separate R names. One uses an underscore and the
     * other camel case, and neither is derived from the other.
     */
    public static final int dialog_button = com.ralrerix.android.R.style.dialog_button;
    public static final int dialogConfirmButton = com.ralrerix.android.R.style.dialogConfirmButton;
    public static final int dialogDescriptionStyle = com.ralrerix.android.R.style.dialogDescriptionStyle;
    public static final int dialogLibraryButton = com.ralrerix.android.R.style.dialogLibraryButton;
    public static final int dialogTitleStyle = com.ralrerix.android.R.style.dialogTitleStyle;
    /**
     * divider_major, divider_major_h and divider_major_v are three IDs. The underscores come from
     * R, possibly from dots in the resource names.
     */
    public static final int divider_major = com.ralrerix.android.R.style.divider_major;
    public static final int divider_major_h = com.ralrerix.android.R.style.divider_major_h;
    public static final int divider_major_v = com.ralrerix.android.R.style.divider_major_v;
    /**
     * The dossier icon names that follow, including dossierSearchIconCommmStyle, are kept exactly
     * as R spells them. A spelling change on either side stops this line from compiling.
     */
    public static final int dossierLibraryCrossIcon = com.ralrerix.android.R.style.dossierLibraryCrossIcon;
    public static final int dossierLibrarySearchIcon = com.ralrerix.android.R.style.dossierLibrarySearchIcon;
    public static final int dossierSearchIconCommmStyle = com.ralrerix.android.R.style.dossierSearchIconCommmStyle;
    /**
     * enterExitInfoWindowAnimation is an inline copy. That makes it unlike the blank finals around
     * it such as InfoWindowOperationStyle, which have to wait for the static block.
     */
    public static final int enterExitInfoWindowAnimation = com.ralrerix.android.R.style.enterExitInfoWindowAnimation;
    /**
     * Blank final, set in the static block. A class that read fullScreenInOutAnimation from a
     * static initializer run during this class's own initialization, before the block, would see
     * 0. Nothing inside this class does that.
     */
    public static final int fullScreenInOutAnimation;
    public static final int gridActionMenu = com.ralrerix.android.R.style.gridActionMenu;
    /**
     * horiz_divider_blue and the indicator names that follow are plain copies.
     * indicatorViewButtonStyle2 and indicatorViewButtonStyle3 keep their digits as part of the
     * name.
     */
    public static final int horiz_divider_blue = com.ralrerix.android.R.style.horiz_divider_blue;
    public static final int indicatorContainerLayoutStyle = com.ralrerix.android.R.style.indicatorContainerLayoutStyle;
    public static final int indicatorImageStyle = com.ralrerix.android.R.style.indicatorImageStyle;
    public static final int indicatorViewButtonStyle2 = com.ralrerix.android.R.style.indicatorViewButtonStyle2;
    public static final int indicatorViewButtonStyle3 = com.ralrerix.android.R.style.indicatorViewButtonStyle3;
    /**
     * The four indicatorViewDescription_ names, noKeywords, noTitle, withKeywords and withTitle,
     * are independent IDs. A caller picks one by name, and nothing here combines them.
     */
    public static final int indicatorViewDescription_noKeywords = com.ralrerix.android.R.style.indicatorViewDescription_noKeywords;
    public static final int indicatorViewDescription_noTitle = com.ralrerix.android.R.style.indicatorViewDescription_noTitle;
    public static final int indicatorViewDescription_withKeywords = com.ralrerix.android.R.style.indicatorViewDescription_withKeywords;
    public static final int indicatorViewDescription_withTitle = com.ralrerix.android.R.style.indicatorViewDescription_withTitle;
    public static final int indicatorViewTitle = com.ralrerix.android.R.style.indicatorViewTitle;
    /**
     * mapSpinner and metricSpinner are separate styles, unrelated to SpinnerStyle or the spinner_
     * names above.
     */
    public static final int mapSpinner = com.ralrerix.android.R.style.mapSpinner;
    public static final int metricSpinner = com.ralrerix.android.R.style.metricSpinner;
    public static final int notificationFileNameInfo = com.ralrerix.android.R.style.notificationFileNameInfo;
    /**
     * Blank final, assigned once in the static block. optionsPopUpWindowAnimation is never inlined
     * into callers, so a rebuild of R changes what callers read without recompiling them.
     */
    public static final int optionsPopUpWindowAnimation;
    public static final int popUpHeaderText = com.ralrerix.android.R.style.popUpHeaderText;
    public static final int popUpMenuIcon = com.ralrerix.android.R.style.popUpMenuIcon;
    /**
     * recommendationsPopUpWindowAnimation is an inline copy, unlike the blank
     * optionsPopUpWindowAnimation and collaborationPopUpWindowAnimation above. The similar names
     * do not share a way of being initialized.
     */
    public static final int recommendationsPopUpWindowAnimation = com.ralrerix.android.R.style.recommendationsPopUpWindowAnimation;
    /**
     * The searchsidePanel names mirror the sidePanel ones further up but copy different R fields.
     * The two sets can change independently.
     */
    public static final int searchsidePanelLeftButton = com.ralrerix.android.R.style.searchsidePanelLeftButton;
    public static final int searchsidePanelMidText = com.ralrerix.android.R.style.searchsidePanelMidText;
    public static final int searchsidePanelRightText = com.ralrerix.android.R.style.searchsidePanelRightText;
    public static final int segmentedControl = com.ralrerix.android.R.style.segmentedControl;
    /**
     * Blank final, set in the static block. sharePopupWindowInPhoneAnim, like every blank field,
     * must be assigned in a static context. An assignment in the constructor would not compile for
     * a static final field.
     */
    public static final int sharePopupWindowInPhoneAnim;
    /**
     * Blank final, assigned in the static block alongside sortButtonSelectedFont. The two must
     * stay separate fields, because each copies its own R entry.
     */
    public static final int sortButtonDefaultFont;
    /**
     * Blank final, the selected counterpart of the field above. Its static-block assignment must
     * name sortButtonSelectedFont on both sides exactly.
     */
    public static final int sortButtonSelectedFont;
    /**
     * tocPopupWindowAnim, toolBarMenu and transpending are inline copies. transpending is a
     * different name from transpendingAnimationStyle below, which is blank and set in the static
     * block.
     */
    public static final int tocPopupWindowAnim = com.ralrerix.android.R.style.tocPopupWindowAnim;
    public static final int toolBarMenu = com.ralrerix.android.R.style.toolBarMenu;
    public static final int transpending = com.ralrerix.android.R.style.transpending;
    /**
     * Blank final and the last declared field. Its assignment is the last line of the static
     * block, so it is the last value set when this class initializes.
     */
    public static final int transpendingAnimationStyle;

    // Assigned in the static initializer, so these are not compile-time constants.
    static {
        // Each assignment here gives one blank field its only value. No assignment reads another
        // field, so their order does not change the results. A new blank field needs both a
        // declaration above and exactly one line here.
        AnimationPreview = com.ralrerix.android.R.style.AnimationPreview;
        // The left-hand name must be a blank final declared in this class. Assigning a field that
        // already has an inline initializer is a compile error, because a final field cannot be
        // assigned twice.
        AutoAddToLibraryStyle = com.ralrerix.android.R.style.AutoAddToLibraryStyle;
        // Class initialization runs inline initializers and this block in textual order. By the
        // time this line runs, every inline-copied field above already holds its value.
        BottomSheetAnimation = com.ralrerix.android.R.style.BottomSheetAnimation;
        InfoWindowOperationStyle = com.ralrerix.android.R.style.InfoWindowOperationStyle;
        // If reading the R field here threw during initialization, this class would fail to
        // initialize. Later attempts to use it would then throw NoClassDefFoundError. A plain read
        // of an int field from R gives no such failure on its own.
        MultimediaFileOpenTheme = com.ralrerix.android.R.style.MultimediaFileOpenTheme;
        PopupWindowAnim = com.ralrerix.android.R.style.PopupWindowAnim;
        RSDActivityTheme = com.ralrerix.android.R.style.RSDActivityTheme;
        // advanceSettingIsCurrentServer and advanceSettingIsNotCurrentServer, on the next line,
        // are assigned from their own R fields. Swapping the right-hand sides would compile and
        // silently exchange the two IDs.
        advanceSettingIsCurrentServer = com.ralrerix.android.R.style.advanceSettingIsCurrentServer;
        advanceSettingIsNotCurrentServer = com.ralrerix.android.R.style.advanceSettingIsNotCurrentServer;
        // The right-hand side must name the R field with the same name. Java does not check that
        // the names match, so a typo that names another existing R field still compiles but gives
        // the wrong style.
        collaborationPopUpWindowAnimation = com.ralrerix.android.R.style.collaborationPopUpWindowAnimation;
        commentWrittingDialog = com.ralrerix.android.R.style.commentWrittingDialog;
        // Assigned here and nowhere else, so fullScreenInOutAnimation holds R's value from the end
        // of class initialization on.
        fullScreenInOutAnimation = com.ralrerix.android.R.style.fullScreenInOutAnimation;
        optionsPopUpWindowAnimation = com.ralrerix.android.R.style.optionsPopUpWindowAnimation;
        // Like every line in this block, this is a direct copy with no conversion. The field
        // equals R.style.sharePopupWindowInPhoneAnim for as long as the class is loaded.
        sharePopupWindowInPhoneAnim = com.ralrerix.android.R.style.sharePopupWindowInPhoneAnim;
        // sortButtonDefaultFont and sortButtonSelectedFont, on the next line, are set one after
        // the other. Both are ready by the time any other class can see this class as initialized.
        sortButtonDefaultFont = com.ralrerix.android.R.style.sortButtonDefaultFont;
        sortButtonSelectedFont = com.ralrerix.android.R.style.sortButtonSelectedFont;
        // The final assignment. Once it runs, the static block ends and every blank final declared
        // above holds its R value, so no field in this class reads 0 from then on.
        transpendingAnimationStyle = com.ralrerix.android.R.style.transpendingAnimationStyle;
    }
}
