package com.calnolia.xtplushpaper;

// Generated resource class R: string resource identifiers.
public final class R {

    public static final class string {
        public static int downloaded_file_not_exists = 0x7f12037f;
        public static int downloaded_file_push_button = 0x7f120380;
        public static int downloading = 0x7f120381;

        public static int download_failed = 0x7f12037d;
        public static int download_success = 0x7f12037e;

        public static int emoji_add = 0x7f120382;

        public static int emoji_art = 0x7f120383;
        public static int emoji_back = 0x7f120384;

        public static int emoji_book = 0x7f120385;
        public static int emoji_bookmark = 0x7f120386;
        public static int emoji_calendar = 0x7f120387;
        public static int emoji_camera = 0x7f120388;

        public static int emoji_camera_image = 0x7f120389;
        public static int emoji_chart = 0x7f12038a;
        public static int emoji_chat = 0x7f12038b;
        public static int emoji_check = 0x7f12038c;

        public static int emoji_checkmark = 0x7f12038d;
        public static int emoji_clipboard = 0x7f12038e;
        public static int emoji_clock = 0x7f12038f;
        public static int emoji_delete = 0x7f120390;

        public static int emoji_desktop = 0x7f120391;
        public static int emoji_door = 0x7f120392;
        public static int emoji_file = 0x7f120393;
        public static int emoji_folder = 0x7f120394;

    
        public static int emoji_image = 0x7f120395;
        public static int emoji_info = 0x7f120396;

        public static int emoji_lightbulb = 0x7f120397;
        public static int emoji_link = 0x7f120398;

        public static int emoji_lock = 0x7f120399;
        public static int emoji_mailbox = 0x7f12039a;
        public static int emoji_mask = 0x7f12039b;
        public static int emoji_moon = 0x7f12039c;
        public static int emoji_news = 0x7f12039d;
        public static int emoji_phone = 0x7f12039e;
        public static int emoji_read = 0x7f12039f;

        public static int emoji_refresh = 0x7f1203a0;
        public static int emoji_rocket = 0x7f1203a1;
        public static int emoji_satellite = 0x7f1203a2;
        public static int emoji_settings = 0x7f1203a3;

        public static int emoji_sparkle = 0x7f1203a4;
        public static int emoji_star = 0x7f1203a5;
        public static int emoji_text = 0x7f1203a6;
        public static int emoji_upload = 0x7f1203a7;
        public static int emoji_user = 0x7f1203a8;
        public static int emoji_warning = 0x7f1203a9;

        public static int emoji_wifi = 0x7f1203aa;

        public static int emoji_write = 0x7f1203ab;

        public static int empty_string = 0x7f1203ac;

        public static int error_android_version_too_low_exit = 0x7f1203ae;

        public static int error_android_version_too_low_message = 0x7f1203af;
        public static int error_android_version_too_low_title = 0x7f1203b0;
        public static int error_context_unavailable = 0x7f1203b1;

        public static int error_service_temporarily_unavailable = 0x7f1203b3;
        public static int feedback_add_image = 0x7f1203b7;
        public static int feedback_category_empty = 0x7f1203b8;
        public static int feedback_category_name_placeholder = 0x7f1203b9;
        public static int feedback_character_count = 0x7f1203ba;
        public static int feedback_character_count_placeholder = 0x7f1203bb;
        public static int feedback_contact_desc = 0x7f1203bc;
        public static int feedback_contact_hint = 0x7f1203bd;
        public static int feedback_contact_invalid = 0x7f1203be;
        public static int feedback_contact_title = 0x7f1203bf;
        public static int feedback_content_desc = 0x7f1203c0;
        public static int feedback_content_hint = 0x7f1203c1;
        public static int feedback_content_max_length = 0x7f1203c2;
        public static int feedback_content_min_length = 0x7f1203c3;
        public static int feedback_content_required = 0x7f1203c4;
        public static int feedback_content_title = 0x7f1203c5;
        public static int feedback_image_all_upload_failed = 0x7f1203c6;
        public static int feedback_image_partial_upload_failed = 0x7f1203c7;
        public static int feedback_image_preview = 0x7f1203c8;



        public static int feedback_image_upload_failed = 0x7f1203c9;
        public static int feedback_image_uploading = 0x7f1203ca;
        public static int feedback_images_desc = 0x7f1203cb;
        public static int feedback_images_hint = 0x7f1203cc;
        public static int feedback_images_title = 0x7f1203cd;
        public static int feedback_load_categories_failed = 0x7f1203ce;
        public static int feedback_no_categories = 0x7f1203cf;
        public static int feedback_select_category_title = 0x7f1203d0;
        public static int feedback_select_sub_category_title = 0x7f1203d1;
        public static int feedback_submit_failed = 0x7f1203d2;
        public static int feedback_submit_success = 0x7f1203d3;
        public static int file_import_quota_epub_format = 0x7f1203d4;
        public static int file_import_quota_epub_unknown = 0x7f1203d5;
        public static int file_import_quota_line_separator = 0x7f1203d6;
        public static int file_import_quota_mobi_format = 0x7f1203d7;
        public static int file_import_quota_mobi_unknown = 0x7f1203d8;
        public static int file_import_quota_pdf_format = 0x7f1203d9;
        public static int file_import_quota_pdf_unknown = 0x7f1203da;
        public static int file_import_quota_separator = 0x7f1203db;
        public static int file_import_quota_txt_epub_unlimited = 0x7f1203dc;
        public static int file_import_quota_txt_format = 0x7f1203dd;
        public static int file_import_quota_txt_unknown = 0x7f1203de;
        public static int file_manager_action_new_folder = 0x7f1203df;
        public static int file_manager_button_delete = 0x7f1203e0;
        public static int file_manager_cannot_connect_message = 0x7f1203e1;
        public static int file_manager_connecting_wifi = 0x7f1203e2;
        public static int file_manager_copy = 0x7f1203e3;
        public static int file_manager_copy_dir_not_supported = 0x7f1203e4;
        public static int file_manager_copy_dir_not_supported_title = 0x7f1203e5;
        public static int file_manager_copy_success = 0x7f1203e6;
        public static int file_manager_copy_title = 0x7f1203e7;
        public static int file_manager_copy_to = 0x7f1203e8;
        public static int file_manager_delete_confirm = 0x7f1203e9;
        public static int file_manager_delete_confirm_message = 0x7f1203ea;
        public static int file_manager_delete_confirm_title = 0x7f1203eb;
        public static int file_manager_delete_success = 0x7f1203ec;
        public static int file_manager_delete_title = 0x7f1203ed;
        public static int file_manager_detail_dir_name = 0x7f1203ee;
        public static int file_manager_detail_file_name = 0x7f1203ef;
        public static int file_manager_detail_type_dir = 0x7f1203f0;
        public static int file_manager_detail_type_file = 0x7f1203f1;
        public static int file_manager_dir_details_title = 0x7f1203f2;
        public static int file_manager_download_title = 0x7f1203f3;
        public static int file_manager_empty = 0x7f1203f4;
        public static int file_manager_empty_desc = 0x7f1203f5;
        public static int file_manager_error_cannot_download_dir = 0x7f1203f6;
        public static int file_manager_error_copy_failed = 0x7f1203f7;
        public static int file_manager_error_delete_failed = 0x7f1203f8;
        public static int file_manager_error_download_empty = 0x7f1203f9;
        public static int file_manager_error_download_failed = 0x7f1203fa;



        public static int file_manager_error_folder_name_empty = 0x7f1203fb;
        public static int file_manager_error_folder_name_slash = 0x7f1203fc;
        public static int file_manager_error_load_dir_exception = 0x7f1203fd;
        public static int file_manager_error_load_dir_failed = 0x7f1203fe;
        public static int file_manager_error_move_failed = 0x7f1203ff;
        public static int file_manager_error_rename_failed = 0x7f120400;
        public static int file_manager_error_save_failed = 0x7f120401;
        public static int file_manager_feature_name = 0x7f120402;
        public static int file_manager_file_details_title = 0x7f120403;
        public static int file_manager_file_operations_title = 0x7f120404;
        public static int file_manager_file_saved = 0x7f120405;
        public static int file_manager_file_saved_with_path = 0x7f120406;
        public static int file_manager_folder_create_failed_generic = 0x7f120407;
        public static int file_manager_folder_create_success = 0x7f120408;
        public static int file_manager_folder_exists = 0x7f120409;
        public static int file_manager_folder_name_hint = 0x7f12040a;
        public static int file_manager_folder_permission_denied = 0x7f12040b;
        public static int file_manager_folder_system_denied = 0x7f12040c;
        public static int file_manager_loading_preparing = 0x7f12040d;
        public static int file_manager_move = 0x7f12040e;
        public static int file_manager_move_same_directory = 0x7f12040f;
        public static int file_manager_move_success = 0x7f120410;
        public static int file_manager_move_title = 0x7f120411;
        public static int file_manager_move_to = 0x7f120412;
        public static int file_manager_new_folder_title = 0x7f120413;
        public static int file_manager_new_folder_title_with_name = 0x7f120414;
        public static int file_manager_opening = 0x7f120415;
        public static int file_manager_option_copy = 0x7f120416;
        public static int file_manager_option_delete = 0x7f120417;
        public static int file_manager_option_download = 0x7f120418;
        public static int file_manager_option_move = 0x7f120419;
        public static int file_manager_option_rename = 0x7f12041a;
        public static int file_manager_progress_copy_complete = 0x7f12041b;
        public static int file_manager_progress_copying_directory = 0x7f12041c;
        public static int file_manager_progress_create_complete = 0x7f12041d;
        public static int file_manager_progress_delete_complete = 0x7f12041e;
        public static int file_manager_progress_download_complete = 0x7f12041f;
        public static int file_manager_progress_download_start = 0x7f120420;
        public static int file_manager_progress_downloading = 0x7f120421;
        public static int file_manager_progress_move_complete = 0x7f120422;
        public static int file_manager_progress_prepare_copy = 0x7f120423;
        public static int file_manager_progress_prepare_create_folder = 0x7f120424;
        public static int file_manager_progress_prepare_delete = 0x7f120425;
        public static int file_manager_progress_prepare_move = 0x7f120426;
        public static int file_manager_progress_prepare_rename = 0x7f120427;
        public static int file_manager_progress_rename_complete = 0x7f120428;
        public static int file_manager_progress_saving = 0x7f120429;
        public static int file_manager_rename = 0x7f12042a;
        public static int file_manager_rename_success = 0x7f12042b;
        public static int file_manager_rename_title = 0x7f12042c;
        public static int file_manager_rename_title_with_name = 0x7f12042d;
        public static int file_manager_same_network_required = 0x7f12042e;
        public static int file_manager_scan_hint = 0x7f12042f;
        public static int file_manager_scan_hint_detail = 0x7f120430;
        public static int file_manager_scan_no_ip = 0x7f120431;
        public static int file_manager_scan_qr = 0x7f120432;
        public static int file_manager_select = 0x7f120433;
        public static int file_manager_system_format_no_operate = 0x7f120434;
        public static int file_manager_title = 0x7f120435;
        public static int file_manager_type_directory = 0x7f120436;
        public static int file_manager_type_file = 0x7f120437;



        public static int file_manager_unknown_error = 0x7f120438;
        public static int file_manager_watch_loading = 0x7f120439;
        public static int file_manager_watch_title = 0x7f12043a;

        public static int file_manager_wifi_connect_failed = 0x7f12043b;
        public static int file_name_invalid_chars = 0x7f12043c;
        public static int file_name_too_long = 0x7f12043d;
        public static int file_saved_to = 0x7f12043e;
        public static int forgot_password_back_login = 0x7f12043f;
        public static int forgot_password_button = 0x7f120440;

        public static int forgot_password_code_hint = 0x7f120441;
        public static int forgot_password_code_hint_detail = 0x7f120442;
        public static int forgot_password_code_label = 0x7f120443;

        public static int forgot_password_confirm_hint_detail = 0x7f120444;
        public static int forgot_password_confirm_label = 0x7f120445;
        public static int forgot_password_confirm_password_hint = 0x7f120446;
        public static int forgot_password_confirm_password_label = 0x7f120447;
        public static int forgot_password_countdown = 0x7f120448;
        public static int forgot_password_description = 0x7f120449;
        public static int forgot_password_email_code_hint_detail = 0x7f12044a;
        public static int forgot_password_email_format_invalid = 0x7f12044b;
        public static int forgot_password_email_hint_detail = 0x7f12044c;
        public static int forgot_password_email_label = 0x7f12044d;
        public static int forgot_password_enter_code = 0x7f12044e;
        public static int forgot_password_enter_email = 0x7f12044f;
        public static int forgot_password_enter_new_password = 0x7f120450;
        public static int forgot_password_enter_phone = 0x7f120451;
        public static int forgot_password_error_reset = 0x7f120452;
        public static int forgot_password_error_send_code = 0x7f120453;
        public static int forgot_password_identifier_label = 0x7f120454;
        public static int forgot_password_identifier_label_email_only = 0x7f120455;
        public static int forgot_password_identifier_label_phone_only = 0x7f120456;
        public static int forgot_password_new_hint_detail = 0x7f120457;
        public static int forgot_password_new_label = 0x7f120458;
        public static int forgot_password_new_password_hint = 0x7f120459;
        public static int forgot_password_new_password_label = 0x7f12045a;
        public static int forgot_password_password_min_length = 0x7f12045b;
        public static int forgot_password_password_mismatch = 0x7f12045c;
        public static int forgot_password_phone_format_invalid = 0x7f12045d;
        public static int forgot_password_phone_hint = 0x7f12045e;
        public static int forgot_password_phone_hint_detail = 0x7f12045f;
        public static int forgot_password_phone_label = 0x7f120460;
        public static int forgot_password_reset_button = 0x7f120461;
        public static int forgot_password_reset_failed = 0x7f120462;
        public static int forgot_password_reset_success = 0x7f120463;
        public static int forgot_password_reset_title = 0x7f120464;
        public static int forgot_password_send_code = 0x7f120465;
        public static int forgot_password_send_code_button = 0x7f120466;



        public static int forgot_password_send_code_failed = 0x7f120467;
        public static int forgot_password_send_code_failed_error = 0x7f120468;
        public static int forgot_password_send_email_code = 0x7f120469;
        public static int forgot_password_title = 0x7f12046a;

        public static int forgot_password_toast_enter_code = 0x7f12046b;
        public static int forgot_password_toast_enter_email = 0x7f12046c;
        public static int forgot_password_toast_enter_new_password = 0x7f12046d;
        public static int forgot_password_toast_enter_phone = 0x7f12046e;
        public static int forgot_password_toast_invalid_email = 0x7f12046f;
        public static int forgot_password_toast_invalid_phone = 0x7f120470;
        public static int forgot_password_toast_password_mismatch = 0x7f120471;
        public static int forgot_password_toast_password_too_short = 0x7f120472;
        public static int forgot_password_toast_success = 0x7f120473;

        public static int fragment_settings_title = 0x7f120474;

            public static int global_progress_channel_name = 0x7f120475;
        public static int global_progress_notification_desc = 0x7f120476;
        public static int global_progress_status_cancelled = 0x7f120477;
        public static int global_progress_status_processing = 0x7f120478;



 
        public static int guide_link_invalid = 0x7f120479;
        public static int guide_load_failed = 0x7f12047a;
        public static int guide_network_unavailable = 0x7f12047b;
        public static int guide_open_browser_failed = 0x7f12047c;




        public static int hot_news_action_cancelled = 0x7f12047e;
        public static int hot_news_badge_hot = 0x7f12047f;
        public static int hot_news_completed = 0x7f120480;
        public static int hot_news_connecting_device = 0x7f120481;
        public static int hot_news_deep_read = 0x7f120482;
        public static int hot_news_deep_read_button = 0x7f120483;
        public static int hot_news_empty = 0x7f120484;
        public static int hot_news_error_default = 0x7f120485;
        public static int hot_news_error_load_failed = 0x7f120486;
        public static int hot_news_error_load_failed_with_message = 0x7f120487;
        public static int hot_news_error_network = 0x7f120488;
        public static int hot_news_error_server = 0x7f120489;
        public static int hot_news_error_timeout = 0x7f12048a;
        public static int hot_news_error_with_reason = 0x7f12048b;
        public static int hot_news_feature_add_source = 0x7f12048c;
        public static int hot_news_feature_read = 0x7f12048d;
        public static int hot_news_feature_select_source = 0x7f12048e;
        public static int hot_news_go_login = 0x7f12048f;
        public static int hot_news_go_login_button = 0x7f120490;
        public static int hot_news_initializing = 0x7f120491;
        public static int hot_news_load_failed = 0x7f120492;
        public static int hot_news_loading = 0x7f120493;
        public static int hot_news_loading_message = 0x7f120494;
        public static int hot_news_loading_rss = 0x7f120495;
        public static int hot_news_need_login_message = 0x7f120496;


        public static int hot_news_need_login_read = 0x7f120497;
        public static int hot_news_need_login_select_source = 0x7f120498;

        public static int hot_news_need_login_text = 0x7f120499;
    
        public static int hot_news_need_login_title = 0x7f12049a;
        public static int hot_news_no_content = 0x7f12049b;
        public static int hot_news_no_user_source = 0x7f12049c;
        public static int hot_news_notification_channel_desc = 0x7f12049d;
        public static int hot_news_processing = 0x7f12049e;
        public static int hot_news_push_exception = 0x7f12049f;
        public static int hot_news_push_failed = 0x7f1204a0;
        public static int hot_news_push_success = 0x7f1204a1;
        public static int hot_news_queued = 0x7f1204a2;
        public static int hot_news_read_complete = 0x7f1204a3;
        public static int hot_news_read_failed = 0x7f1204a4;
        public static int hot_news_read_title = 0x7f1204a5;
        public static int hot_news_refresh = 0x7f1204a6;
        public static int hot_news_retry = 0x7f1204a7;
        public static int hot_news_retry_button = 0x7f1204a8;
        public static int hot_news_select_source_placeholder = 0x7f1204a9;
        public static int hot_news_service_not_initialized = 0x7f1204aa;
        public static int hot_news_source_name = 0x7f1204ab;
        public static int hot_news_subtitle = 0x7f1204ac;
        public static int hot_news_title = 0x7f1204ad;
        public static int hot_news_transferring = 0x7f1204ae;

        public static int hot_news_watch_load_failed = 0x7f1204af;
        public static int hot_news_watch_loading = 0x7f1204b0;
        public static int hot_news_watch_retry = 0x7f1204b1;

        public static int hot_news_watch_source = 0x7f1204b2;



        public static int hot_news_watch_source_default = 0x7f1204b3;
        public static int hot_news_watch_source_title_default = 0x7f1204b4;
  
        public static int icon_back = 0x7f1204b5;
        public static int icon_check = 0x7f1204b6;
        public static int icon_forward = 0x7f1204b8;

        public static int icon_help_circle = 0x7f1204b9;
        public static int icon_next = 0x7f1204ba;
        public static int icon_plus = 0x7f1204bb;

        public static int icon_prev = 0x7f1204bc;
        public static int icon_refresh = 0x7f1204bd;
    
        public static int image_crop_error = 0x7f1204be;
        public static int image_crop_invalid_path = 0x7f1204bf;
        public static int image_crop_start_failed = 0x7f1204c0;
        public static int image_filter_apply = 0x7f1204c1;
        public static int image_filter_apply_failed = 0x7f1204c2;
        public static int image_filter_brightness = 0x7f1204c3;
        public static int image_filter_cannot_load = 0x7f1204c4;
        public static int image_filter_contrast = 0x7f1204c5;
        public static int image_filter_grayscale = 0x7f1204c6;
        public static int image_filter_load_failed = 0x7f1204c7;
        public static int image_filter_optimize = 0x7f1204c8;



        public static int image_filter_preset_applied = 0x7f1204c9;
        public static int image_filter_reset = 0x7f1204ca;
        public static int image_filter_saturation = 0x7f1204cb;
        public static int image_filter_save_failed = 0x7f1204cc;
        public static int image_filter_tip = 0x7f1204cd;
        public static int image_filter_title = 0x7f1204ce;
        public static int image_filter_value_full_percent = 0x7f1204cf;
        public static int image_filter_value_zero = 0x7f1204d0;
        public static int image_filter_value_zero_percent = 0x7f1204d1;




        public static int import_audio_downloading_text = 0x7f1204d2;
        public static int import_audio_error_download_failed = 0x7f1204d3;
        public static int import_audio_error_import_exception = 0x7f1204d4;
        public static int import_audio_error_no_internet = 0x7f1204d5;
        public static int import_audio_error_transcribe_failed = 0x7f1204d6;
        public static int import_audio_error_upload_failed = 0x7f1204d7;
        public static int import_audio_preparing_push = 0x7f1204d8;
        public static int import_audio_pushing = 0x7f1204d9;
        public static int import_audio_success = 0x7f1204da;
        public static int import_audio_title = 0x7f1204db;
        public static int import_audio_transcribing = 0x7f1204dc;
        public static int import_audio_uploading = 0x7f1204dd;
        public static int import_book_and_xtgxth_subtitle = 0x7f1204de;
        public static int import_book_and_xtgxth_title = 0x7f1204df;
        public static int import_book_subtitle = 0x7f1204e0;
        public static int import_book_title = 0x7f1204e1;
        public static int import_bookmark = 0x7f1204e2;
        public static int import_clipboard = 0x7f1204e3;
        public static int import_clipboard_error_download_failed = 0x7f1204e4;
        public static int import_clipboard_error_import_exception = 0x7f1204e5;
        public static int import_clipboard_error_process_failed = 0x7f1204e6;
        public static int import_clipboard_error_push_failed = 0x7f1204e7;
        public static int import_clipboard_processing = 0x7f1204e8;
        public static int import_clipboard_processing_content = 0x7f1204e9;
        public static int import_clipboard_success = 0x7f1204ea;
        public static int import_clipboard_title = 0x7f1204eb;
        public static int import_clipboard_transferring = 0x7f1204ec;
        public static int import_comic_card_subtitle = 0x7f1204ed;
        public static int import_comic_card_title = 0x7f1204ee;
        public static int import_comic_downloading = 0x7f1204ef;
        public static int import_comic_error_convert_failed = 0x7f1204f0;
        public static int import_comic_error_download_failed = 0x7f1204f1;
        public static int import_comic_error_network_required = 0x7f1204f2;
        public static int import_comic_error_push_failed = 0x7f1204f3;
        public static int import_comic_error_source_missing = 0x7f1204f4;
        public static int import_comic_error_upload_failed = 0x7f1204f5;
        public static int import_comic_file_invalid = 0x7f1204f6;
        public static int import_comic_preparing_push = 0x7f1204f7;
        public static int import_comic_processing = 0x7f1204f8;

        public static int import_comic_success = 0x7f1204f9;
        public static int import_comic_task_title = 0x7f1204fa;
        public static int import_comic_uploading = 0x7f1204fb;
        public static int import_file_converting = 0x7f1204fc;
        public static int import_file_copy_complete = 0x7f1204fd;
        public static int import_file_copying = 0x7f1204fe;
        public static int import_file_downloading = 0x7f1204ff;
        public static int import_file_downloading_progress = 0x7f120500;
        public static int import_file_encoding_conversion = 0x7f120501;

        public static int import_file_encoding_detection = 0x7f120502;
        public static int import_file_encoding_detection_complete = 0x7f120503;
        public static int import_file_error_cannot_open_stream = 0x7f120504;
        public static int import_file_error_conversion_exception = 0x7f120505;
        public static int import_file_error_conversion_failed = 0x7f120506;
        public static int import_file_error_conversion_http = 0x7f120507;
        public static int import_file_error_copy_failed = 0x7f120508;
        public static int import_file_error_download_exception = 0x7f120509;
        public static int import_file_error_download_failed = 0x7f12050a;
        public static int import_file_error_download_http = 0x7f12050b;
        public static int import_file_error_empty_name = 0x7f12050c;
        public static int import_file_error_encoding_conversion_exception = 0x7f12050d;
        public static int import_file_error_encoding_conversion_failed = 0x7f12050e;
        public static int import_file_error_file_not_found = 0x7f12050f;
        public static int import_file_error_get_filename_failed = 0x7f120510;
        public static int import_file_error_import_exception = 0x7f120511;
        public static int import_file_error_mobi_conversion_failed = 0x7f120512;
        public static int import_file_error_mobi_upload_failed = 0x7f120513;
        public static int import_file_error_no_internet = 0x7f120514;

        public static int dialog_warning_title = 0x7f12037c;
        public static int dialog_usage_statistics_title = 0x7f120377;
        public static int dialog_usage_statistics_total_push_words = 0x7f120379;
        public static int dialog_usage_statistics_push_words_placeholder = 0x7f120370;
        public static int dialog_usage_statistics_total_push_count = 0x7f120378;
        public static int dialog_usage_statistics_sync_to_cloud = 0x7f120375;
        public static int dialog_usage_statistics_sync_to_cloud_comment = 0x7f120376;
        public static int dialog_usage_statistics_sync_status = 0x7f120373;
        public static int dialog_usage_statistics_sync_status_comment = 0x7f120374;
        public static int dialog_usage_statistics_sync_disabled = 0x7f120371;
        public static int dialog_usage_statistics_sync_disabled_comment = 0x7f120372;
        public static int dialog_usage_statistics_unknown = 0x7f12037a;
        public static int dialog_usage_statistics_usage_days_placeholder = 0x7f12037b;

    }
}
