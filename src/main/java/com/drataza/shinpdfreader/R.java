package com.drataza.shinpdfreader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int purple_200 = 0x7f050057;

        public static int purple_500 = 0x7f050058;

        public static int purple_700 = 0x7f050059;

        public static int shin_icon_bg_end = 0x7f050060;

        public static int shin_icon_bg_start = 0x7f050061;

        public static int shin_icon_blue_end = 0x7f050062;

        public static int shin_icon_blue_start = 0x7f050063;

        public static int shin_icon_doc_end = 0x7f050064;

        public static int shin_icon_doc_start = 0x7f050065;

        public static int shin_icon_fold = 0x7f050066;

        public static int shin_icon_fold_stroke = 0x7f050067;

        public static int shin_icon_paper_line = 0x7f050068;

        public static int shin_icon_scan = 0x7f050069;

        public static int shin_icon_text = 0x7f05006a;

        public static int teal_200 = 0x7f050071;

        public static int teal_700 = 0x7f050072;

        public static int white = 0x7f050077;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070080;

        public static int ic_launcher_foreground = 0x7f070081;

        public static int ic_launcher_preview = 0x7f070082;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int about_app = 0x7f0d001b;

        public static int about_app_summary = 0x7f0d001c;

        public static int accent_blue = 0x7f0d001d;

        public static int accent_cyan = 0x7f0d001e;

        public static int accent_green = 0x7f0d001f;

        public static int accent_orange = 0x7f0d0020;

        public static int accent_purple = 0x7f0d0021;

        public static int actions = 0x7f0d0022;

        public static int active_filter_format = 0x7f0d0023;

        public static int add = 0x7f0d0024;

        public static int add_bookmark = 0x7f0d0025;

        public static int add_document = 0x7f0d0026;

        public static int all_documents = 0x7f0d0027;

        public static int all_groups = 0x7f0d0028;

        public static int all_groups_selected = 0x7f0d0029;

        public static int all_tags = 0x7f0d002a;

        public static int all_tags_selected = 0x7f0d002b;

        public static int app_description = 0x7f0d002f;

        public static int app_name = 0x7f0d0030;

        public static int app_name_en = 0x7f0d0031;

        public static int app_produced_by = 0x7f0d0032;

        public static int app_produced_by_easter_egg = 0x7f0d0033;

        public static int app_version_format = 0x7f0d0034;

        public static int back = 0x7f0d0035;

        public static int backup_progress_title = 0x7f0d0036;

        public static int backup_restore_message = 0x7f0d0037;

        public static int backup_restore_title = 0x7f0d0038;

        public static int batch_manage = 0x7f0d0039;

        public static int bookmark_list = 0x7f0d003a;

        public static int bookmark_note_optional = 0x7f0d003b;

        public static int cache_choose_to_clear = 0x7f0d003c;

        public static int cache_cleanable_size = 0x7f0d003d;

        public static int cache_cleanable_summary = 0x7f0d003e;

        public static int cache_clear_export_temp = 0x7f0d003f;

        public static int cache_clear_export_temp_message = 0x7f0d0040;

        public static int cache_clear_orphans = 0x7f0d0041;

        public static int cache_clear_orphans_message = 0x7f0d0042;

        public static int cache_clear_scan_images = 0x7f0d0043;

        public static int cache_clear_scan_images_message = 0x7f0d0044;

        public static int cache_clear_thumbnails = 0x7f0d0045;

        public static int cache_clear_thumbnails_message = 0x7f0d0046;

        public static int cache_current_size = 0x7f0d0047;

        public static int cache_dir_size = 0x7f0d0048;

        public static int cache_management = 0x7f0d0049;

        public static int cache_size = 0x7f0d004a;

        public static int cancel = 0x7f0d0052;

        public static int cancel_ocr = 0x7f0d0053;

        public static int clear = 0x7f0d0054;

        public static int clear_selection = 0x7f0d0055;

        public static int close = 0x7f0d0056;

        public static int confirm = 0x7f0d006b;

        public static int copy = 0x7f0d006c;

        public static int copy_all = 0x7f0d006d;

        public static int copy_current_page_text = 0x7f0d006e;

        public static int copy_selected = 0x7f0d006f;

        public static int copy_selected_blocks_count = 0x7f0d0070;

        public static int copy_selected_count = 0x7f0d0071;

        public static int create_and_add = 0x7f0d0072;

        public static int create_and_add_tag = 0x7f0d0073;

        public static int create_and_set_group = 0x7f0d0074;

        public static int current_group_format = 0x7f0d0075;

        public static int dark_mode = 0x7f0d0076;

        public static int delete = 0x7f0d0079;

        public static int delete_document = 0x7f0d007a;

        public static int delete_document_message = 0x7f0d007b;

        public static int document_details = 0x7f0d007c;

        public static int document_group = 0x7f0d007d;

        public static int document_name = 0x7f0d007e;

        public static int document_page_summary = 0x7f0d007f;

        public static int document_tags = 0x7f0d0080;

        public static int done = 0x7f0d0081;

        public static int duplicate_document = 0x7f0d0083;

        public static int duplicate_document_message = 0x7f0d0084;

        public static int edit_bookmark = 0x7f0d0085;

        public static int edit_pdf = 0x7f0d0086;

        public static int explode_selected = 0x7f0d0087;

        public static int export = 0x7f0d0088;

        public static int export_all_backup = 0x7f0d0089;

        public static int export_all_backup_summary = 0x7f0d008a;

        public static int export_all_package = 0x7f0d008b;

        public static int export_error_log = 0x7f0d008c;

        public static int export_error_log_summary = 0x7f0d008d;

        public static int export_ocr_full_txt = 0x7f0d008e;

        public static int export_ocr_txt = 0x7f0d008f;

        public static int export_package = 0x7f0d0090;

        public static int export_searchable_pdf = 0x7f0d0091;

        public static int favorite = 0x7f0d0092;

        public static int favorite_document = 0x7f0d0093;

        public static int favorite_only = 0x7f0d0094;

        public static int favorite_only_enabled = 0x7f0d0095;

        public static int filter = 0x7f0d0096;

        public static int filter_empty = 0x7f0d0097;

        public static int filter_group_format = 0x7f0d0098;

        public static int filter_separator = 0x7f0d0099;

        public static int filter_tag_format = 0x7f0d009a;

        public static int full_ocr_progress = 0x7f0d009b;

        public static int full_ocr_risk_message = 0x7f0d009c;

        public static int full_text_copy = 0x7f0d009d;

        public static int full_text_explode = 0x7f0d009e;

        public static int group = 0x7f0d009f;

        public static int group_label_format = 0x7f0d00a0;

        public static int home_error_add_failed = 0x7f0d00a1;

        public static int home_error_batch_add_failed = 0x7f0d00a2;

        public static int home_error_batch_add_tag_failed = 0x7f0d00a3;

        public static int home_error_batch_remove_failed = 0x7f0d00a4;

        public static int home_error_batch_set_group_failed = 0x7f0d00a5;

        public static int home_error_cancel_ocr_failed = 0x7f0d00a6;

        public static int home_error_create_group_failed = 0x7f0d00a7;

        public static int home_error_create_tag_failed = 0x7f0d00a8;

        public static int home_error_delete_document_failed = 0x7f0d00a9;

        public static int home_error_duplicate_document = 0x7f0d00aa;

        public static int home_error_export_ocr_full_failed = 0x7f0d00ab;

        public static int home_error_export_package_failed = 0x7f0d00ac;

        public static int home_error_group_name_empty = 0x7f0d00ad;

        public static int home_error_images_to_pdf_failed = 0x7f0d00ae;

        public static int home_error_import_pdf_failed = 0x7f0d00af;

        public static int home_error_name_empty = 0x7f0d00b0;

        public static int home_error_no_ocr_task = 0x7f0d00b1;

        public static int home_error_ocr_required = 0x7f0d00b2;

        public static int home_error_read_documents_failed = 0x7f0d00b3;

        public static int home_error_read_tags_failed = 0x7f0d00b4;

        public static int home_error_receive_pdf_failed = 0x7f0d00b5;

        public static int home_error_remove_failed = 0x7f0d00b6;

        public static int home_error_remove_group_failed = 0x7f0d00b7;

        public static int home_error_rename_failed = 0x7f0d00b8;

        public static int home_error_search_failed = 0x7f0d00b9;

        public static int home_error_searchable_pdf_failed = 0x7f0d00ba;

        public static int home_error_select_document = 0x7f0d00bb;

        public static int home_error_set_group_failed = 0x7f0d00bc;

        public static int home_error_share_ocr_full_failed = 0x7f0d00bd;

        public static int home_error_share_package_failed = 0x7f0d00be;

        public static int home_error_share_pdf_failed = 0x7f0d00bf;

        public static int home_error_start_full_ocr_failed = 0x7f0d00c0;

        public static int home_error_tag_name_empty = 0x7f0d00c1;

        public static int home_error_update_favorite_failed = 0x7f0d00c2;

        public static int home_error_webdav_upload_failed = 0x7f0d00c3;

        public static int home_export_failed = 0x7f0d00c4;

        public static int home_export_success = 0x7f0d00c5;

        public static int home_ocr_cancelled = 0x7f0d00c6;

        public static int home_ocr_queued = 0x7f0d00c7;

        public static int home_ocr_restart_completed = 0x7f0d00c8;

        public static int home_ocr_running = 0x7f0d00c9;

        public static int home_operation_cancelled = 0x7f0d00ca;

        public static int home_package_export_success = 0x7f0d00cb;

        public static int home_package_exporting = 0x7f0d00cc;

        public static int home_package_progress = 0x7f0d00cd;

        public static int home_package_share_preparing = 0x7f0d00ce;

        public static int home_pdf_generated = 0x7f0d00cf;

        public static int home_searchable_pdf_created = 0x7f0d00d0;

        public static int home_title = 0x7f0d00d1;

        public static int home_warning_large_pdf = 0x7f0d00d2;

        public static int home_webdav_progress = 0x7f0d00d3;

        public static int home_webdav_upload_done = 0x7f0d00d4;

        public static int home_webdav_uploading = 0x7f0d00d5;

        public static int image_pdf_many_message = 0x7f0d00d6;

        public static int image_pdf_message = 0x7f0d00d7;

        public static int images_to_pdf = 0x7f0d00d8;

        public static int import_pdf = 0x7f0d00d9;

        public static int imported_at = 0x7f0d00da;

        public static int jump = 0x7f0d00dd;

        public static int jump_to_page = 0x7f0d00de;

        public static int keyword = 0x7f0d00df;

        public static int language = 0x7f0d00e0;

        public static int language_english = 0x7f0d00e1;

        public static int language_japanese = 0x7f0d00e2;

        public static int language_korean = 0x7f0d00e3;

        public static int language_simplified_chinese = 0x7f0d00e4;

        public static int language_system = 0x7f0d00e5;

        public static int language_traditional_chinese = 0x7f0d00e6;

        public static int last_opened_at = 0x7f0d00e7;

        public static int last_read_page = 0x7f0d00e8;

        public static int license_usage_camerax = 0x7f0d00e9;

        public static int license_usage_compose = 0x7f0d00ea;

        public static int license_usage_material3 = 0x7f0d00eb;

        public static int license_usage_mlkit = 0x7f0d00ec;

        public static int license_usage_pdfbox = 0x7f0d00ed;

        public static int license_usage_room = 0x7f0d00ee;

        public static int license_usage_workmanager = 0x7f0d00ef;

        public static int licenses_intro = 0x7f0d00f0;

        public static int list_mode = 0x7f0d00f1;

        public static int list_separator = 0x7f0d00f2;

        public static int loading_text = 0x7f0d00f3;

        public static int manage_groups_tags = 0x7f0d0136;

        public static int manage_tags = 0x7f0d0137;

        public static int more_actions = 0x7f0d0139;

        public static int native_page_text_title = 0x7f0d013a;

        public static int native_text_empty = 0x7f0d013b;

        public static int new_group_name = 0x7f0d013d;

        public static int new_tag_name = 0x7f0d013e;

        public static int next_page = 0x7f0d013f;

        public static int next_result = 0x7f0d0140;

        public static int no = 0x7f0d0141;

        public static int no_bookmark_note = 0x7f0d0142;

        public static int no_bookmarks = 0x7f0d0143;

        public static int no_documents = 0x7f0d0144;

        public static int no_ocr_text = 0x7f0d0145;

        public static int no_tags = 0x7f0d0146;

        public static int no_text_to_explode = 0x7f0d0147;

        public static int none_value = 0x7f0d0148;

        public static int ocr_completed = 0x7f0d014a;

        public static int ocr_current_page = 0x7f0d014b;

        public static int ocr_not_completed = 0x7f0d014c;

        public static int ocr_processing = 0x7f0d014d;

        public static int ocr_result = 0x7f0d014e;

        public static int ocr_status_cancelled = 0x7f0d014f;

        public static int ocr_status_completed = 0x7f0d0150;

        public static int ocr_status_failed = 0x7f0d0151;

        public static int ocr_status_label = 0x7f0d0152;

        public static int ocr_status_none = 0x7f0d0153;

        public static int ocr_status_processing = 0x7f0d0154;

        public static int ocr_status_queued = 0x7f0d0155;

        public static int ocr_unsaved_changes = 0x7f0d0156;

        public static int open = 0x7f0d0157;

        public static int open_share_panel_failed = 0x7f0d0158;

        public static int open_source_licenses = 0x7f0d0159;

        public static int open_source_licenses_summary = 0x7f0d015a;

        public static int opening_pdf = 0x7f0d015b;

        public static int page_count = 0x7f0d015c;

        public static int page_input_range = 0x7f0d015d;

        public static int page_number = 0x7f0d015e;

        public static int pdf_page_content_description = 0x7f0d015f;

        public static int pdf_permission_failed = 0x7f0d0160;

        public static int pdf_quality_balanced = 0x7f0d0161;

        public static int pdf_quality_original = 0x7f0d0162;

        public static int pdf_quality_small_file = 0x7f0d0163;

        public static int pdf_text_search_results = 0x7f0d0164;

        public static int previous_page = 0x7f0d0165;

        public static int previous_result = 0x7f0d0166;

        public static int privacy_notice = 0x7f0d0167;

        public static int privacy_notice_summary = 0x7f0d0168;

        public static int privacy_policy_body = 0x7f0d0169;

        public static int privacy_policy_title = 0x7f0d016a;

        public static int reader_actions = 0x7f0d016d;

        public static int reader_copy_mode_format = 0x7f0d016e;

        public static int reader_copy_mode_interface_selection = 0x7f0d016f;

        public static int reader_copy_mode_text_extraction = 0x7f0d0170;

        public static int reader_empty_message = 0x7f0d0171;

        public static int reader_empty_title = 0x7f0d0172;

        public static int reader_page_position = 0x7f0d0173;

        public static int reader_title = 0x7f0d0174;

        public static int recent_read = 0x7f0d0175;

        public static int refresh_cache_size = 0x7f0d0176;

        public static int remove = 0x7f0d0177;

        public static int remove_favorite = 0x7f0d0178;

        public static int remove_group = 0x7f0d0179;

        public static int rename = 0x7f0d017a;

        public static int rename_document = 0x7f0d017b;

        public static int restart_full_ocr = 0x7f0d017c;

        public static int restart_ocr = 0x7f0d017d;

        public static int restore = 0x7f0d017e;

        public static int restore_from_backup = 0x7f0d017f;

        public static int restore_from_backup_summary = 0x7f0d0180;

        public static int save = 0x7f0d0181;

        public static int scan_apply_crop = 0x7f0d0182;

        public static int scan_black_white = 0x7f0d0183;

        public static int scan_camera_permission_denied = 0x7f0d0184;

        public static int scan_camera_permission_explanation = 0x7f0d0185;

        public static int scan_camera_permission_required = 0x7f0d0186;

        public static int scan_camera_start_failed = 0x7f0d0187;

        public static int scan_cancel_crop = 0x7f0d0188;

        public static int scan_capture_failed = 0x7f0d0189;

        public static int scan_captured_count = 0x7f0d018a;

        public static int scan_captured_image_content_description = 0x7f0d018b;

        public static int scan_continue_generate = 0x7f0d018c;

        public static int scan_crop = 0x7f0d018d;

        public static int scan_crop_instruction = 0x7f0d018e;

        public static int scan_delete_latest = 0x7f0d018f;

        public static int scan_generating_pdf = 0x7f0d0190;

        public static int scan_grant_camera_permission = 0x7f0d0191;

        public static int scan_grayscale = 0x7f0d0192;

        public static int scan_images_cache_hint = 0x7f0d0193;

        public static int scan_many_images_message = 0x7f0d0194;

        public static int scan_many_images_title = 0x7f0d0195;

        public static int scan_move_image_left = 0x7f0d0196;

        public static int scan_move_image_right = 0x7f0d0197;

        public static int scan_preview_content_description = 0x7f0d0198;

        public static int scan_preview_instruction = 0x7f0d0199;

        public static int scan_processing_image = 0x7f0d019a;

        public static int scan_retake = 0x7f0d019b;

        public static int scan_rotate = 0x7f0d019c;

        public static int scan_take_photo = 0x7f0d019d;

        public static int scan_to_pdf = 0x7f0d019e;

        public static int scan_use_preview = 0x7f0d019f;

        public static int search = 0x7f0d01a0;

        public static int search_empty = 0x7f0d01a1;

        public static int search_occurrence_counter = 0x7f0d01a3;

        public static int search_occurrence_title = 0x7f0d01a4;

        public static int search_pdf_native_text = 0x7f0d01a5;

        public static int search_placeholder = 0x7f0d01a6;

        public static int search_result_counter = 0x7f0d01a7;

        public static int search_result_page_source = 0x7f0d01a8;

        public static int searchable_pdf_risk_message = 0x7f0d01a9;

        public static int selected = 0x7f0d01aa;

        public static int selected_char_count = 0x7f0d01ab;

        public static int selected_documents_count = 0x7f0d01ac;

        public static int selected_item_format = 0x7f0d01ad;

        public static int set_as_group = 0x7f0d01ae;

        public static int setting_click_to_switch = 0x7f0d01af;

        public static int setting_theme_color_summary = 0x7f0d01b0;

        public static int settings = 0x7f0d01b1;

        public static int settings_backup_export_failed = 0x7f0d01b2;

        public static int settings_backup_exported = 0x7f0d01b3;

        public static int settings_backup_exporting = 0x7f0d01b4;

        public static int settings_backup_restore_done = 0x7f0d01b5;

        public static int settings_backup_restore_failed = 0x7f0d01b6;

        public static int settings_backup_restoring = 0x7f0d01b7;

        public static int settings_cache_clean_done = 0x7f0d01b8;

        public static int settings_cache_clean_empty = 0x7f0d01b9;

        public static int settings_cache_clear_failed = 0x7f0d01ba;

        public static int settings_cache_read_failed = 0x7f0d01bb;

        public static int settings_cache_stat_failed = 0x7f0d01bc;

        public static int settings_error_log_export_failed = 0x7f0d01bd;

        public static int settings_error_log_exported = 0x7f0d01be;

        public static int settings_error_log_prepare_failed = 0x7f0d01bf;

        public static int settings_no_backup_documents = 0x7f0d01c0;

        public static int settings_section_app_info = 0x7f0d01c1;

        public static int settings_section_appearance = 0x7f0d01c2;

        public static int settings_section_sync_export = 0x7f0d01c3;

        public static int settings_webdav_empty = 0x7f0d01c4;

        public static int settings_webdav_https = 0x7f0d01c5;

        public static int settings_webdav_save_failed = 0x7f0d01c6;

        public static int settings_webdav_saved = 0x7f0d01c7;

        public static int share = 0x7f0d01c8;

        public static int share_all_package = 0x7f0d01c9;

        public static int share_ocr_full_text = 0x7f0d01ca;

        public static int share_ocr_text = 0x7f0d01cb;

        public static int share_package = 0x7f0d01cc;

        public static int share_pdf = 0x7f0d01cd;

        public static int shelf_mode = 0x7f0d01ce;

        public static int start_export = 0x7f0d01d0;

        public static int start_full_ocr = 0x7f0d01d1;

        public static int start_ocr = 0x7f0d01d2;

        public static int switch_view_mode = 0x7f0d01d8;

        public static int tag_label_format = 0x7f0d01da;

        public static int tags = 0x7f0d01db;

        public static int text_copied = 0x7f0d01dd;

        public static int text_explosion = 0x7f0d01de;

        public static int text_explosion_copy = 0x7f0d01df;

        public static int text_explosion_hint = 0x7f0d01e0;

        public static int text_layer_loading_long_press = 0x7f0d01e1;

        public static int theme_color = 0x7f0d01e2;

        public static int theme_mode_dark = 0x7f0d01e3;

        public static int theme_mode_light = 0x7f0d01e4;

        public static int theme_mode_system = 0x7f0d01e5;

        public static int title = 0x7f0d01e6;

        public static int understood = 0x7f0d01e9;

        public static int ungrouped = 0x7f0d01ea;

        public static int unopened = 0x7f0d01eb;

        public static int upload_all_webdav = 0x7f0d01ec;

        public static int upload_webdav = 0x7f0d01ed;

        public static int view_ocr = 0x7f0d01ee;

        public static int waiting_render = 0x7f0d01ef;

        public static int webdav_config_message = 0x7f0d01f0;

        public static int webdav_configured = 0x7f0d01f1;

        public static int webdav_not_configured = 0x7f0d01f2;

        public static int webdav_password_label = 0x7f0d01f3;

        public static int webdav_server_url_label = 0x7f0d01f4;

        public static int webdav_sync = 0x7f0d01f5;

        public static int webdav_username_label = 0x7f0d01f6;

        public static int yes = 0x7f0d01f7;
    }

    public static final class style {
        private style() {}

        public static int Theme_ShinPDFReader = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f100000;

        public static int data_extraction_rules = 0x7f100001;

        public static int file_paths = 0x7f100002;
    }
}
