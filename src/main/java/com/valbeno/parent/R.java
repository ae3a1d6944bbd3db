package com.valbeno.parent;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f050021;

    public static int eyp_background = 0x7f050067;

    public static int eyp_blue = 0x7f050068;

    public static int eyp_blue_dark = 0x7f050069;

    public static int eyp_blue_light = 0x7f05006a;

    public static int eyp_card = 0x7f05006b;

    public static int eyp_green = 0x7f05006c;

    public static int eyp_orange = 0x7f05006d;

    public static int eyp_purple = 0x7f05006e;

    public static int eyp_red = 0x7f05006f;

    public static int eyp_text_primary = 0x7f050070;

    public static int eyp_text_secondary = 0x7f050071;

    public static int ic_launcher_background = 0x7f050076;

    public static int white = 0x7f0502ff;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_active_badge = 0x7f07007a;

    public static int bg_active_badge_premium = 0x7f07007b;

    public static int bg_balance_gradient = 0x7f07007c;

    public static int bg_balance_status = 0x7f07007d;

    public static int bg_bottom_nav_selected = 0x7f07007e;

    public static int bg_change_password_dialog = 0x7f07007f;

    public static int bg_dashboard_header = 0x7f070080;

    public static int bg_empty_icon = 0x7f070081;

    public static int bg_error_icon = 0x7f070082;

    public static int bg_green_card = 0x7f070083;

    public static int bg_header_icon_button = 0x7f070084;

    public static int bg_history_skeleton = 0x7f070085;

    public static int bg_icon_blue = 0x7f070086;

    public static int bg_icon_green = 0x7f070087;

    public static int bg_icon_orange = 0x7f070088;

    public static int bg_icon_purple = 0x7f070089;

    public static int bg_icon_red = 0x7f07008a;

    public static int bg_nav_selected = 0x7f07008b;

    public static int bg_notification_badge = 0x7f07008c;

    public static int bg_notification_skeleton = 0x7f07008d;

    public static int bg_orange_card = 0x7f07008e;

    public static int bg_outstanding_card = 0x7f07008f;

    public static int bg_password_input = 0x7f070090;

    public static int bg_pdf_error_icon = 0x7f070091;

    public static int bg_premium_header = 0x7f070092;

    public static int bg_profile_skeleton = 0x7f070093;

    public static int bg_purple_card = 0x7f070094;

    public static int bg_receipt_empty_icon = 0x7f070095;

    public static int bg_receipt_error_icon = 0x7f070096;

    public static int bg_receipt_skeleton = 0x7f070097;

    public static int bg_red_card = 0x7f070098;

    public static int bg_session_badge = 0x7f070099;

    public static int bg_session_pill_premium = 0x7f07009a;

    public static int bg_skeleton = 0x7f07009b;

    public static int bg_status_badge = 0x7f07009c;

    public static int bg_status_danger = 0x7f07009d;

    public static int bg_status_paid = 0x7f07009e;

    public static int bg_status_success = 0x7f07009f;

    public static int bg_status_unpaid = 0x7f0700a0;

    public static int bg_status_warning = 0x7f0700a1;

    public static int bg_translucent_icon = 0x7f0700a2;

    public static int bg_unread_dot = 0x7f0700a3;

    public static int bg_voucher_skeleton = 0x7f0700a4;

    public static int bg_white_card = 0x7f0700a5;

    public static int ic_arrow_back = 0x7f0700cc;

    public static int ic_check_green = 0x7f0700d4;

    public static int ic_clock_orange = 0x7f0700d7;

    public static int ic_document_purple = 0x7f0700d8;

    public static int ic_download_purple = 0x7f0700d9;

    public static int ic_home_blue = 0x7f0700da;

    public static int ic_launcher_background = 0x7f0700dc;

    public static int ic_launcher_foreground = 0x7f0700dd;

    public static int ic_notification_bell = 0x7f0700e5;

    public static int ic_payment_gray = 0x7f0700e6;

    public static int ic_payment_green = 0x7f0700e7;

    public static int ic_person_gray = 0x7f0700e8;

    public static int ic_person_orange = 0x7f0700e9;

    public static int ic_receipt_red = 0x7f0700ea;

    public static int ic_refresh = 0x7f0700eb;

    public static int ic_share = 0x7f0700ed;

    public static int ic_visibility = 0x7f0700ee;

    public static int ic_visibility_off = 0x7f0700ef;

    public static int ic_voucher_blue = 0x7f0700f0;

    public static int ic_voucher_gray = 0x7f0700f1;

    public static int ic_wallet_white = 0x7f0700f2;

    public static int login_background = 0x7f0700f3;

    public static int login_card_background = 0x7f0700f4;

    public static int login_logo_card = 0x7f0700f5;

    public static int splash_background = 0x7f07013f;

    public static int splash_dot = 0x7f070140;

    public static int splash_glow = 0x7f070141;

    public static int splash_logo_card = 0x7f070142;

    private drawable() {
    }
  }

  public static final class id {
    public static int adNoInputLayout = 0x7f080046;

    public static int appSubtitle = 0x7f080053;

    public static int appTitle = 0x7f080054;

    public static int bottomBar = 0x7f080063;

    public static int btnBack = 0x7f080068;

    public static int btnCancelPassword = 0x7f080069;

    public static int btnChangePassword = 0x7f08006a;

    public static int btnDownloadVoucher = 0x7f08006b;

    public static int btnLogin = 0x7f08006c;

    public static int btnLogout = 0x7f08006d;

    public static int btnNotifications = 0x7f08006e;

    public static int btnRefresh = 0x7f08006f;

    public static int btnRetry = 0x7f080070;

    public static int btnSavePassword = 0x7f080071;

    public static int btnShare = 0x7f080072;

    public static int btnToggleConfirmPassword = 0x7f080073;

    public static int btnToggleCurrentPassword = 0x7f080074;

    public static int btnToggleNewPassword = 0x7f080075;

    public static int btnViewReceipt = 0x7f080076;

    public static int btnViewVoucher = 0x7f080077;

    public static int cardNextDue = 0x7f08007c;

    public static int cardOutstanding = 0x7f08007d;

    public static int cardPayments = 0x7f08007e;

    public static int cardProfile = 0x7f08007f;

    public static int cardReceipt = 0x7f080080;

    public static int cardReceipts = 0x7f080081;

    public static int cardVoucher = 0x7f080082;

    public static int cardVouchers = 0x7f080083;

    public static int dashboardContent = 0x7f0800a9;

    public static int dotOne = 0x7f0800be;

    public static int dotThree = 0x7f0800bf;

    public static int dotTwo = 0x7f0800c0;

    public static int edtAdNo = 0x7f0800d1;

    public static int edtConfirmPassword = 0x7f0800d2;

    public static int edtCurrentPassword = 0x7f0800d3;

    public static int edtInstituteCode = 0x7f0800d4;

    public static int edtNewPassword = 0x7f0800d5;

    public static int edtPassword = 0x7f0800d6;

    public static int emptyState = 0x7f0800d9;

    public static int errorContainer = 0x7f0800de;

    public static int errorState = 0x7f0800df;

    public static int footerBrand = 0x7f0800f0;

    public static int headerCard = 0x7f0800fd;

    public static int headerContainer = 0x7f0800fe;

    public static int imgNotificationType = 0x7f08010d;

    public static int imgSchoolLogo = 0x7f08010e;

    public static int instituteCodeInputLayout = 0x7f080113;

    public static int loadingContainer = 0x7f080125;

    public static int loadingDots = 0x7f080126;

    public static int loginCard = 0x7f080127;

    public static int logoCard = 0x7f080128;

    public static int logoGlow = 0x7f080129;

    public static int logoImage = 0x7f08012a;

    public static int main = 0x7f08012c;

    public static int mainContent = 0x7f08012d;

    public static int mainScroll = 0x7f08012e;

    public static int navDashboard = 0x7f08016a;

    public static int navPayments = 0x7f08016b;

    public static int navProfile = 0x7f08016c;

    public static int navVouchers = 0x7f08016d;

    public static int passwordInputLayout = 0x7f08019a;

    public static int pdfContainer = 0x7f08019e;

    public static int pdfSkeleton = 0x7f08019f;

    public static int pdfView = 0x7f0801a0;

    public static int profileContentContainer = 0x7f0801a7;

    public static int progressFees = 0x7f0801a8;

    public static int recyclerHistory = 0x7f0801ae;

    public static int recyclerNotifications = 0x7f0801af;

    public static int recyclerReceipts = 0x7f0801b0;

    public static int recyclerVouchers = 0x7f0801b1;

    public static int rowDiscount = 0x7f0801b9;

    public static int rowFine = 0x7f0801ba;

    public static int rowPreviousArrears = 0x7f0801bb;

    public static int skeletonContainer = 0x7f0801db;

    public static int skeletonScroll = 0x7f0801dc;

    public static int splashRoot = 0x7f0801e7;

    public static int studentCard = 0x7f0801fa;

    public static int topBar = 0x7f080224;

    public static int txtAdmissionNumber = 0x7f08022f;

    public static int txtAdmissionNumberTop = 0x7f080230;

    public static int txtAmount = 0x7f080231;

    public static int txtAmountPaid = 0x7f080232;

    public static int txtAppTitle = 0x7f080233;

    public static int txtBalance = 0x7f080234;

    public static int txtClass = 0x7f080235;

    public static int txtClassSection = 0x7f080236;

    public static int txtDiscount = 0x7f080237;

    public static int txtDueDate = 0x7f080238;

    public static int txtDueVoucherCount = 0x7f080239;

    public static int txtEmptyMessage = 0x7f08023a;

    public static int txtEmptyTitle = 0x7f08023b;

    public static int txtErrorMessage = 0x7f08023c;

    public static int txtFine = 0x7f08023d;

    public static int txtForgotPassword = 0x7f08023e;

    public static int txtGreeting = 0x7f08023f;

    public static int txtIssueDate = 0x7f080240;

    public static int txtLoadingStatus = 0x7f080241;

    public static int txtMethod = 0x7f080242;

    public static int txtMobile = 0x7f080243;

    public static int txtMonth = 0x7f080244;

    public static int txtNextDueDate = 0x7f080245;

    public static int txtNotificationBadge = 0x7f080246;

    public static int txtNotificationDate = 0x7f080247;

    public static int txtNotificationMessage = 0x7f080248;

    public static int txtNotificationSubtitle = 0x7f080249;

    public static int txtNotificationTitle = 0x7f08024a;

    public static int txtOutstandingAmount = 0x7f08024b;

    public static int txtOutstandingMessage = 0x7f08024c;

    public static int txtOutstandingStatus = 0x7f08024d;

    public static int txtPageIndicator = 0x7f08024e;

    public static int txtPaidAmount = 0x7f08024f;

    public static int txtPaidCount = 0x7f080250;

    public static int txtPaidFees = 0x7f080251;

    public static int txtPartialCount = 0x7f080252;

    public static int txtPaymentCount = 0x7f080253;

    public static int txtPaymentDate = 0x7f080254;

    public static int txtPaymentMethod = 0x7f080255;

    public static int txtPortalTitle = 0x7f080256;

    public static int txtPreviousArrears = 0x7f080257;

    public static int txtProgressPercent = 0x7f080258;

    public static int txtReceiptCount = 0x7f080259;

    public static int txtReceiptNo = 0x7f08025a;

    public static int txtReceiptTitle = 0x7f08025b;

    public static int txtRemainingFees = 0x7f08025c;

    public static int txtRemarks = 0x7f08025d;

    public static int txtSchoolName = 0x7f08025e;

    public static int txtSection = 0x7f08025f;

    public static int txtSession = 0x7f080260;

    public static int txtSessionName = 0x7f080261;

    public static int txtStatus = 0x7f080262;

    public static int txtStudentName = 0x7f080263;

    public static int txtStudentStatus = 0x7f080264;

    public static int txtTitle = 0x7f080265;

    public static int txtTotalFees = 0x7f080266;

    public static int txtTotalPaid = 0x7f080267;

    public static int txtTotalPayable = 0x7f080268;

    public static int txtUnpaidCount = 0x7f080269;

    public static int unreadDot = 0x7f08026d;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_dashboard = 0x7f0b001c;

    public static int activity_history = 0x7f0b001d;

    public static int activity_login = 0x7f0b001e;

    public static int activity_main = 0x7f0b001f;

    public static int activity_main2 = 0x7f0b0020;

    public static int activity_notification = 0x7f0b0021;

    public static int activity_pdf_viewer = 0x7f0b0022;

    public static int activity_profile = 0x7f0b0023;

    public static int activity_receipt = 0x7f0b0024;

    public static int activity_splash = 0x7f0b0025;

    public static int activity_voucher = 0x7f0b0026;

    public static int dialog_change_password = 0x7f0b0037;

    public static int item_dashboard_stat_paid = 0x7f0b003a;

    public static int item_dashboard_stat_partial = 0x7f0b003b;

    public static int item_dashboard_stat_receipts = 0x7f0b003c;

    public static int item_dashboard_stat_unpaid = 0x7f0b003d;

    public static int item_history = 0x7f0b003e;

    public static int item_notification = 0x7f0b003f;

    public static int item_receipt = 0x7f0b0040;

    public static int item_voucher = 0x7f0b0041;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int gcm_defaultSenderId = 0x7f100047;

    public static int google_api_key = 0x7f100048;

    public static int google_app_id = 0x7f100049;

    public static int google_crash_reporting_api_key = 0x7f10004a;

    public static int google_storage_bucket = 0x7f10004b;

    public static int project_id = 0x7f1000b8;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Theme_EYPParent = 0x7f110059;

    public static int BottomNavIcon = 0x7f110120;

    public static int BottomNavIconSelected = 0x7f110121;

    public static int BottomNavItem = 0x7f110122;

    public static int BottomNavText = 0x7f110123;

    public static int BottomNavTextSelected = 0x7f110124;

    public static int DashboardLabel = 0x7f110128;

    public static int DashboardValue = 0x7f110129;

    public static int QuickActionIcon = 0x7f11014c;

    public static int QuickActionItem = 0x7f11014d;

    public static int QuickActionText = 0x7f11014e;

    public static int Theme_EYPParent = 0x7f110232;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;

    private xml() {
    }
  }
}
