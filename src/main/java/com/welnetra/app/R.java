package com.welnetra.app;

public final class R {
    public static final class id {
        public static final int accountCard = 0x7f030000;
        public static final int accountEdit = 0x7f030001;
        public static final int accountGroup = 0x7f030002;
        public static final int accountHint = 0x7f030003;
        public static final int accountName = 0x7f030004;
        public static final int accountPill = 0x7f030005;
        public static final int accountSpinner = 0x7f030006;
        public static final int accountSub = 0x7f030007;
        public static final int adminKeyEdit = 0x7f030008;
        public static final int adminPwCurrent = 0x7f030009;
        public static final int adminPwNew = 0x7f03000a;
        public static final int adminRoot = 0x7f03000b;
        public static final int adminUrlEdit = 0x7f03000c;
        public static final int adminV2Status = 0x7f03000d;
        public static final int amountEdit = 0x7f03000e;
        public static final int autoPermStatus = 0x7f03000f;
        public static final int autoSwitch = 0x7f030010;
        public static final int avatarImage = 0x7f030011;
        public static final int avatarText = 0x7f030012;
        public static final int avatarWrap = 0x7f030013;
        public static final int barFill = 0x7f030014;
        public static final int barRest = 0x7f030015;
        public static final int bodyEdit = 0x7f030016;
        public static final int bodyText = 0x7f030017;
        public static final int btnAdminSaveConfig = 0x7f030018;
        public static final int btnAdminTest = 0x7f030019;
        public static final int btnAutoLog = 0x7f03001a;
        public static final int btnAutoPerm = 0x7f03001b;
        public static final int btnCalBack = 0x7f03001c;
        public static final int btnCalendar = 0x7f03001d;
        public static final int btnChangeAdminPw = 0x7f03001e;
        public static final int btnClearLog = 0x7f03001f;
        public static final int btnConfirmGo = 0x7f030020;
        public static final int btnForgot = 0x7f030021;
        public static final int btnImport = 0x7f030022;
        public static final int btnLogin = 0x7f030023;
        public static final int btnLogout = 0x7f030024;
        public static final int btnModeLogin = 0x7f030025;
        public static final int btnModeRegister = 0x7f030026;
        public static final int btnMonthBack = 0x7f030027;
        public static final int btnNextMonth = 0x7f030028;
        public static final int btnNickname = 0x7f030029;
        public static final int btnPrevMonth = 0x7f03002a;
        public static final int btnQuickTx = 0x7f03002b;
        public static final int btnResend = 0x7f03002c;
        public static final int btnResetBack = 0x7f03002d;
        public static final int btnResetSubmit = 0x7f03002e;
        public static final int btnSettingsBack = 0x7f03002f;
        public static final int btnSkip = 0x7f030030;
        public static final int btnSubmit = 0x7f030031;
        public static final int btnTypeExpense = 0x7f030032;
        public static final int btnTypeIncome = 0x7f030033;
        public static final int calContainer = 0x7f030034;
        public static final int calDayNum = 0x7f030035;
        public static final int calDaySum = 0x7f030036;
        public static final int calScroll = 0x7f030037;
        public static final int calTitle = 0x7f030038;
        public static final int catAmount = 0x7f030039;
        public static final int catName = 0x7f03003a;
        public static final int catPct = 0x7f03003b;
        public static final int categoryContainer = 0x7f03003c;
        public static final int categoryGrid = 0x7f03003d;
        public static final int categorySpinner = 0x7f03003e;
        public static final int categoryText = 0x7f03003f;
        public static final int confirmEdit = 0x7f030040;
        public static final int confirmGroup = 0x7f030041;
        public static final int confirmStatus = 0x7f030042;
        public static final int confirmTitle = 0x7f030043;
        public static final int dateEdit = 0x7f030044;
        public static final int dateText = 0x7f030045;
        public static final int deleteBtn = 0x7f030046;
        public static final int deleteButton = 0x7f030047;
        public static final int deletePad = 0x7f030048;
        public static final int dotView = 0x7f030049;
        public static final int editTitle = 0x7f03004a;
        public static final int emailEdit = 0x7f03004b;
        public static final int emailGroup = 0x7f03004c;
        public static final int emptyText = 0x7f03004d;
        public static final int fabAdd = 0x7f03004e;
        public static final int flowContainer = 0x7f03004f;
        public static final int flowDate = 0x7f030050;
        public static final int flowDaySum = 0x7f030051;
        public static final int flowStatusText = 0x7f030052;
        public static final int hapticsSwitch = 0x7f030053;
        public static final int ledgerScroll = 0x7f030054;
        public static final int linkedHint = 0x7f030055;
        public static final int logEmpty = 0x7f030056;
        public static final int logList = 0x7f030057;
        public static final int loginHint = 0x7f030058;
        public static final int loginStatus = 0x7f030059;
        public static final int mdBalance = 0x7f03005a;
        public static final int mdCatContainer = 0x7f03005b;
        public static final int mdCount = 0x7f03005c;
        public static final int mdExpense = 0x7f03005d;
        public static final int mdFlowContainer = 0x7f03005e;
        public static final int mdIncome = 0x7f03005f;
        public static final int monthBalance = 0x7f030060;
        public static final int monthContainer = 0x7f030061;
        public static final int monthDetailScroll = 0x7f030062;
        public static final int monthDetailTitle = 0x7f030063;
        public static final int monthExpense = 0x7f030064;
        public static final int monthIncome = 0x7f030065;
        public static final int monthName = 0x7f030066;
        public static final int monthText = 0x7f030067;
        public static final int newPasswordEdit = 0x7f030068;
        public static final int newPasswordEdit2 = 0x7f030069;
        public static final int noteEdit = 0x7f03006a;
        public static final int passwordEdit = 0x7f03006b;
        public static final int resetForm = 0x7f03006c;
        public static final int resetStatus = 0x7f03006d;
        public static final int rowCheckUpdate = 0x7f03006e;
        public static final int rowContact = 0x7f03006f;
        public static final int rowSettings = 0x7f030070;
        public static final int rowVersion = 0x7f030071;
        public static final int saveButton = 0x7f030072;
        public static final int searchEdit = 0x7f030073;
        public static final int sourceText = 0x7f030074;
        public static final int starLabel = 0x7f030075;
        public static final int starSwitch = 0x7f030076;
        public static final int starText = 0x7f030077;
        public static final int statBalance = 0x7f030078;
        public static final int statExpense = 0x7f030079;
        public static final int statIncome = 0x7f03007a;
        public static final int statsText = 0x7f03007b;
        public static final int statusText = 0x7f03007c;
        public static final int syncStatus = 0x7f03007d;
        public static final int tabLedger = 0x7f03007e;
        public static final int tabMine = 0x7f03007f;
        public static final int tabTimeline = 0x7f030080;
        public static final int testButton = 0x7f030081;
        public static final int themeContainer = 0x7f030082;
        public static final int timelineList = 0x7f030083;
        public static final int titleEdit = 0x7f030084;
        public static final int titleText = 0x7f030085;
        public static final int txAmount = 0x7f030086;
        public static final int txAutoTag = 0x7f030087;
        public static final int txEditTitle = 0x7f030088;
        public static final int txSub = 0x7f030089;
        public static final int txTitle = 0x7f03008a;
        public static final int undoBar = 0x7f03008b;
        public static final int undoButton = 0x7f03008c;
        public static final int undoText = 0x7f03008d;
        public static final int usernameEdit = 0x7f03008e;
        public static final int usernameGroup = 0x7f03008f;
        public static final int versionValue = 0x7f030090;
    }

    public static final class layout {
        public static final int activity_admin = 0x7f040000;
        public static final int activity_app_settings = 0x7f040001;
        public static final int activity_auto_log = 0x7f040002;
        public static final int activity_email_confirmed = 0x7f040003;
        public static final int activity_entry_edit = 0x7f040004;
        public static final int activity_ledger = 0x7f040005;
        public static final int activity_ledger_calendar = 0x7f040006;
        public static final int activity_login = 0x7f040007;
        public static final int activity_main = 0x7f040008;
        public static final int activity_month_detail = 0x7f040009;
        public static final int activity_reset_password = 0x7f04000a;
        public static final int activity_settings = 0x7f04000b;
        public static final int activity_tx_edit = 0x7f04000c;
        public static final int item_cal_day = 0x7f04000d;
        public static final int item_category_row = 0x7f04000e;
        public static final int item_entry = 0x7f04000f;
        public static final int item_flow_header = 0x7f040010;
        public static final int item_flow_tx = 0x7f040011;
        public static final int item_month_row = 0x7f040012;
        public static final int view_bottom_nav = 0x7f040013;
        public static final int view_undo_bar = 0x7f040014;
    }

    public static final class drawable {
        public static final int bar_fill = 0x7f020000;
        public static final int bar_track = 0x7f020001;
        public static final int btn_primary = 0x7f020002;
        public static final int card_bg = 0x7f020003;
        public static final int chip_bg = 0x7f020004;
        public static final int chip_off = 0x7f020005;
        public static final int chip_on = 0x7f020006;
        public static final int circle_dot = 0x7f020007;
        public static final int dot_off = 0x7f020008;
        public static final int dot_on = 0x7f020009;
        public static final int fab_bg = 0x7f02000a;
        public static final int fab_pill_bg = 0x7f02000b;
        public static final int ic_nav_ledger = 0x7f02000c;
        public static final int ic_nav_mine = 0x7f02000d;
        public static final int ic_nav_timeline = 0x7f02000e;
        public static final int input_bg = 0x7f02000f;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_background = 0x7f050001;
        public static final int ic_launcher_foreground = 0x7f050002;
        public static final int ic_launcher_round = 0x7f050003;
    }

    public static final class color {
        public static final int zest_accent = 0x7f010000;
        public static final int zest_accent_dark = 0x7f010001;
        public static final int zest_accent_soft = 0x7f010002;
        public static final int zest_bg = 0x7f010003;
        public static final int zest_danger = 0x7f010004;
        public static final int zest_hairline = 0x7f010005;
        public static final int zest_ic_bg = 0x7f010006;
        public static final int zest_income = 0x7f010007;
        public static final int zest_ink = 0x7f010008;
        public static final int zest_ink_soft = 0x7f010009;
        public static final int zest_muted = 0x7f01000a;
        public static final int zest_surface = 0x7f01000b;
        public static final int zest_surface_alt = 0x7f01000c;
        public static final int zest_switch_thumb_off = 0x7f01000d;
        public static final int zest_switch_track_off = 0x7f01000e;
        public static final int zest_switch_track_on = 0x7f01000f;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class style {
        public static final int Theme_WelneTra = 0x7f070000;
    }
}
