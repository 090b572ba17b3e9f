/*
 * Holds fixed tables of scene paths, localized titles, name lists and slash-prefixed command lines
 * as static arrays, in a class that has no methods and cannot be instantiated. Some arrays form
 * index-aligned groups: IDS, SCENES, RU and DE each hold 26 entries, and EXTRA_LABELS,
 * EXTRA_SCENES and EXTRA_COMMANDS each hold 43, so one entry is read by taking the same index from
 * every array of its group. The other arrays are standalone name lists with no positional link to
 * anything. The array objects are the only shared state, and final fixes only each reference, not
 * the elements inside it.
 */
package org.evnerix.port;

/**
 * Package-private, so only code in org.evnerix.port can reach these tables. An edit that changes
 * the length of one array in an aligned group must change every array in that group at the same
 * position, or the entries after it pair with the wrong partners.
 */
final class DebugLevels {
    /**
     * Ascending but not contiguous: 5 to 8, 15, 26 and 32 are absent, so an id is not an index.
     * For example, id 9 sits at index 4 and pairs with SCENES[4] "Girl/uta.xml" and RU[4] "Грот
     * Уты". Turning an id into a position means searching this array, and an id from one of the
     * gaps has no entry.
     */
    static final int[] IDS = {
        1, 2, 3, 4, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27,
        28, 29, 30, 31, 33
    };

    /**
     * Relative paths with forward slashes, each under one of the folders Park, Girl, Mine, Garden
     * or Exit. The order follows IDS, not the alphabet; index 0, "Park/lemnamod.xml", belongs to
     * id 1. The nine Girl paths are exactly the names in GIRLS followed by ".xml", so a name added
     * to one list has no counterpart in the other until both are edited.
     */
    static final String[] SCENES = {
        "Park/lemnamod.xml", "Girl/sister.xml", "Park/foggyroots.xml", "Mine/zew.xml",
        "Girl/uta.xml", "Girl/ava.xml", "Garden/bottles.xml", "Park/heathen.xml",
        "Park/branches.xml", "Mine/fort.xml", "Girl/una.xml", "Park/foggyrootswires.xml",
        "Girl/ire.xml", "Girl/eli.xml", "Park/lemna.xml", "Girl/ima.xml",
        "Garden/bridge_ship.xml", "Mine/arbocliff.xml", "Mine/pit.xml", "Girl/yani.xml",
        "Park/foggyrootsdark.xml", "Girl/ole.xml", "Garden/garden1.xml", "Garden/trunk.xml",
        "Garden/trunkbright.xml", "Exit/exit_shaft.xml"
    };

    /**
     * Russian titles in the same order as SCENES, e.g. index 3 pairs "Mine/zew.xml" with "Зев
     * (рудник)". These are Cyrillic literals, so the compiler's source encoding must match the
     * file's, or the strings change at compile time. The last title, for "Exit/exit_shaft.xml",
     * has no parenthesised part.
     */
    static final String[] RU = {
        "Светлячки (заповедник)", "Теплица Сестры", "Туман (сад)", "Зев (рудник)",
        "Грот Уты", "Альков Авы", "Пещеры (сад)", "Капище (заповедник)",
        "Ящер (заповедник)", "Бастион (рудник)", "Кузница Юны", "Завиток (сад)",
        "Озеро Ире", "Мачта Эли", "Ряска (заповедник)", "Башня Имы",
        "Причал (сад)", "Стена (рудник)", "Горб (рудник)", "Дом Яни",
        "Тьма (сад)", "Колыбель Оле", "Мост (сад)", "Остов (сад)",
        "Память (сад)", "Штольня"
    };

    /**
     * German titles, index-aligned with RU and SCENES; index 3 is "Pharynx (Mine)" for the same
     * "Mine/zew.xml". The umlauts in entries such as "Glühwürmchen (Reservat)" rely on the same
     * source-encoding match as RU.
     */
    static final String[] DE = {
        "Glühwürmchen (Reservat)", "Treibhaus der Fürstin", "Nebel (Garten)", "Pharynx (Mine)",
        "Utas Grotte", "Avas Alkoven", "Die Höhlen (Garten)", "Die Heide (Reservat)",
        "Pangolin (Reservat)", "Bastion (Mine)", "Unas Schmiede", "Drehung (Garten)",
        "Ires Weiher", "Elis Luftschiff", "Wasserpflanzen (Reservat)", "Imas Turm",
        "Anlegestelle (Garten)", "Die Wand (Mine)", "Buckel (Mine)", "Yanis Haus",
        "Dunkelheit (Garten)", "Oles Wiege", "Brücke (Garten)", "Hülle (Garten)",
        "Erinnerung (Garten)", "Das Adit"
    };

    /**
     * Nine lower-case names in alphabetical order. "echo" and "aya" are passed to
     * /port_ensure_girl and /final in EXTRA_COMMANDS but are not listed here, so this list does
     * not cover every girl name those commands use.
     */
    static final String[] GIRLS = {
        "ava", "eli", "ima", "ire", "ole", "sister", "una", "uta", "yani"
    };

    /**
     * Eleven lower-case names in alphabetical order. EXTRA_COMMANDS names only five of them
     * (kolesnik, stiltman, mongolfier, whaler and hole); the other six appear in no command line
     * here.
     */
    static final String[] HUNTERS = {
        "caterpillar", "doppleganger", "driller", "dudochnik", "hole", "ironclad",
        "kolesnik", "lattice", "mongolfier", "stiltman", "whaler"
    };

    /**
     * Fourteen names in alphabetical order. Six of them, such as "sister_dont_forget_to_killme"
     * and "uta_take_limfa_from_harpoons", also appear word for word in VARIABLES; the two lists
     * are separate arrays, so renaming one copy leaves the other unchanged.
     */
    static final String[] AUTOMONOLOGS = {
        "automonolog_garden_chapter2", "ava_amber", "choir_return_to_pangolin_location",
        "color_blame", "color_reminder", "color_vo_09",
        "color_vo_12", "sister_dont_forget_to_killme", "tutorial_map_first_exit",
        "tutorial_map_last_location", "tutorial_map_return_to_sister", "tutorial_map_some_exit",
        "tutorial_quest_kill_predators", "uta_take_limfa_from_harpoons"
    };

    /**
     * Kept in code-point order, which puts every capitalised name before the lower-case ones
     * ("StiltmanAppeared" precedes "automonolog_map_"). Four entries end in "_"
     * ("automonolog_map_", "bad_domain_", "hunter_", "loc_exit_count_"). Note that "hunter_" is
     * not a prefix of "hunters_dead", because the two differ at the seventh character, "_" against
     * "s".
     */
    static final String[] VARIABLES = {
        "CanExitSisterLocation", "CanPaint", "Chapter", "ChapterName", "Domains", "LocationVisited",
        "QuestLogUpdated", "Stage4", "StiltmanAppeared", "automonolog_map_",
        "bad_domain_", "chapter_feast_dvd_shown", "color_exit_shaft_talk", "ending", "first_autosave",
        "first_map_move", "firsttimeColorOnMapUpdate", "firsttimeColorOnMapUpdateDone", "furstHunterSuck",
        "gardensack_huntchoir", "god_mode", "hunter_", "hunters_dead", "last_girl_swos_time",
        "last_girl_swos_time1", "last_hunger_swos_time", "last_map_automonolog", "last_taboo_swos_time",
        "lattice_early_entry", "lattice_kill_pangolin", "loc_exit_count_", "monsterAI_dest_locations",
        "needColorOnMapUpdate", "pelican_was_killed_reward", "revert_girl_after_fight_to_lev2",
        "show_physics", "sister_dont_forget_to_killme", "sister_quest_take_her_heart",
        "sister_quest_take_her_heart_failed", "stiltman_trial", "surface_exit_num", "tutorial_map_first_exit",
        "tutorial_map_last_location", "tutorial_map_return_to_sister", "tutorial_predator",
        "tutorial_quest_kill_predators", "unlock_database", "uta_take_limfa_from_harpoons",
        "void_world_feast", "void_world_update_draught", "worm_was_killed_reward"
    };

    /**
     * Every name begins with "on" and the list is in code-point order, so upper-case letters sort
     * before lower-case ones: "onPlayWorldVoice" comes before "onPlayerCollision" because 'W' (87)
     * is below 'e' (101). A new entry has to follow the same rule to keep that order.
     */
    static final String[] EVENTS = {
        "onAILeave", "onAngryDone", "onAppearDone", "onAutoSave", "onAutomonolog", "onBeginGirlReverting",
        "onBeginHunterSuck", "onDamage", "onDead", "onDeath", "onDisappearDone", "onDomainColorUse",
        "onEndGirlReverting", "onEndHunterSuck", "onEnterPlayerLocation", "onExecuteDone", "onFestivalEnd",
        "onFlash", "onGameTimer", "onGameplayEvent", "onGesture", "onGirlDead", "onGirlLevelup",
        "onGirlPlayerObscure", "onHeartBeatEnd", "onHeartBeatStart", "onHunterBecomesAngry", "onHunterCollision",
        "onHunterDead", "onHunterDeadExternal", "onHunterDemo", "onHunterPlayerFight", "onHunterPlayerTalk",
        "onHunterPlayerTalkStayInObscure", "onHunterTrapped", "onInputAction", "onLevelup", "onLocationExit",
        "onLocationLeave", "onLogicLeave", "onMainMenu", "onMainMenuGameWin", "onMapAutomonolog",
        "onMapStaying", "onMapUpdate", "onMeetPlayer", "onMeetPlayerDone", "onMeetPlayerFast",
        "onNewStage", "onPlayDVD", "onPlayDVDMoveToPosition", "onPlayDVDReturnToLocation", "onPlayWorldSFX",
        "onPlayWorldVoice", "onPlayerCollision", "onPlayerEntersLocationYouAreIn", "onPrepareHunterRemove",
        "onPropertyChanged", "onRevertDone", "onRotateEntity", "onStayDone", "onWorldEnter", "onWorldLeave",
        "onYourGirlDead"
    };

    /**
     * Names with number suffixes sort as text, not as numbers: "pt_particle_snow_10" through "_18"
     * come before "pt_particle_snow_2". Groups such as the arbocliff rocks avoid this with
     * two-digit suffixes (rock01 to rock26). Upper-case names such as
     * "LOCATOR_CUBEMAP_AboveCabinet" and "OLDanimalsmesh" come before every name that starts with
     * a lower-case letter.
     */
    static final String[] POINTS = {
        "LOCATOR_CUBEMAP_AboveCabinet", "LOCATOR_CUBEMAP_BOOKSHELVES1", "LOCATOR_CUBEMAP_BOOKSHELVES2",
        "LOCATOR_CUBEMAP_Beads", "LOCATOR_CUBEMAP_BehindBath", "LOCATOR_CUBEMAP_BookshelfDoor",
        "LOCATOR_CUBEMAP_CATSTATUE", "LOCATOR_CUBEMAP_CorridorLightBulbs", "LOCATOR_CUBEMAP_CorridorShelf",
        "LOCATOR_CUBEMAP_GROT_TOP", "LOCATOR_CUBEMAP_IreBRidge", "LOCATOR_CUBEMAP_MainRoomLustre",
        "LOCATOR_CUBEMAP_Nearbath", "LOCATOR_CUBEMAP_WorkshopLightBulb", "LOCATOR_CUBEMAP_bath",
        "LOCATOR_CUBEMAP_bathFront", "LOCATOR_CUBEMAP_cabinet", "LOCATOR_CUBEMAP_toiletCorner",
        "LOCATOR_CUBEMAP_toiletLightBulb", "LOCATOR_CUBEMAP_toiletTable", "LOCATOR_ForSpotLight",
        "Locator1", "Locator2", "Locator3", "LocatorCUBEMAP", "Locator_Cubemap1", "Locator_Cubemap2",
        "Locator_Cubemap3", "Locator_Cubemap4", "Locator_Cubemap5", "Locator_Cubemap6",
        "Locator_NewCubemap", "OLDanimalsmesh", "OLDpt_ava_throne", "animals", "begin",
        "begin1", "begin_tutorial", "center", "limfa_objects", "pangolin", "plants",
        "pt_0_0", "pt_0_1", "pt_0_2", "pt_0_3", "pt_1_0", "pt_1_1", "pt_1_2", "pt_1_3",
        "pt_2_0", "pt_2_1", "pt_2_3", "pt_3_1", "pt_3_2", "pt_G2_BigtreeA1_treekiller",
        "pt_G2_BigtreeA2_treekiller", "pt_G2_BigtreeB1_treekiller", "pt_G2_BigtreeC2_treekiller",
        "pt_G2_treeB1_treekiller", "pt_P_FoggyRoots_TreeBent1_treekiller",
        "pt_P_FoggyRoots_TreeCandle_MID1_treekiller", "pt_P_FoggyRoots_TreeCandle_MID2_treekiller",
        "pt_P_FoggyRoots_TreeCandle_MID3_treekiller", "pt_P_FoggyRoots_TreeCandle_MID4_treekiller",
        "pt_P_FoggyRoots_TreeCandle_MID5_treekiller", "pt_P_FoggyRoots_TreeCandle_MID6_treekiller",
        "pt_P_FoggyRoots_TreeDoubleUshan1_treekiller", "pt_P_FoggyRoots_TreeDoubleUshan1_treekiller01",
        "pt_P_FoggyRoots_TreeDoubleUshan2_treekiller", "pt_P_FoggyRoots_TreeDoubleUshan3_treekiller", "pt_ava_bed",
        "pt_ava_moon", "pt_ava_throne", "pt_bridge1", "pt_bridge2", "pt_bridge3", "pt_caterpillar", "pt_cocoon_1",
        "pt_cocoon_2", "pt_cocoon_3", "pt_driller", "pt_dudochnik", "pt_eli", "pt_elipigeon01", "pt_elipigeon02",
        "pt_elipigeon03", "pt_elipigeon04", "pt_exit0", "pt_exit1", "pt_exit2", "pt_finalglow", "pt_first_start",
        "pt_full_0", "pt_full_1", "pt_full_2", "pt_g1_tree1_treekiller", "pt_g1_tree2_treekiller",
        "pt_g1_tree5_treekiller", "pt_g1_tree7_treekiller", "pt_g1_tree8_treekiller", "pt_g1_treeB2_treekiller",
        "pt_g1_treeB3_treekiller", "pt_g1_treeB5_treekiller", "pt_girl", "pt_glotok", "pt_glotok_2",
        "pt_glotok_old", "pt_golovastik", "pt_half_0", "pt_half_1", "pt_half_2", "pt_hole", "pt_hole_1",
        "pt_hole_2", "pt_hole_3", "pt_hunter", "pt_ima", "pt_ima1", "pt_ima2", "pt_imapigeon1", "pt_imapigeon2",
        "pt_imapigeon3", "pt_ire1", "pt_ire2", "pt_ire3", "pt_ironclad", "pt_jumper", "pt_jumper1", "pt_kolesnik",
        "pt_lattice", "pt_mine_arbocliff_rock01", "pt_mine_arbocliff_rock02", "pt_mine_arbocliff_rock03",
        "pt_mine_arbocliff_rock04", "pt_mine_arbocliff_rock05", "pt_mine_arbocliff_rock06",
        "pt_mine_arbocliff_rock07", "pt_mine_arbocliff_rock08", "pt_mine_arbocliff_rock09",
        "pt_mine_arbocliff_rock10", "pt_mine_arbocliff_rock11", "pt_mine_arbocliff_rock12",
        "pt_mine_arbocliff_rock13", "pt_mine_arbocliff_rock14", "pt_mine_arbocliff_rock15",
        "pt_mine_arbocliff_rock16", "pt_mine_arbocliff_rock17", "pt_mine_arbocliff_rock18",
        "pt_mine_arbocliff_rock19", "pt_mine_arbocliff_rock20", "pt_mine_arbocliff_rock21",
        "pt_mine_arbocliff_rock22", "pt_mine_arbocliff_rock23", "pt_mine_arbocliff_rock24",
        "pt_mine_arbocliff_rock25", "pt_mine_arbocliff_rock26", "pt_mine_arbocliff_usual01",
        "pt_mine_arbocliff_usual02", "pt_mine_arbocliff_usual03", "pt_mine_arbocliff_usual04",
        "pt_mine_arbocliff_usual05", "pt_mine_arbocliff_usual06", "pt_mine_arbocliff_usual07",
        "pt_mine_arbocliff_usual08", "pt_mine_arbocliff_usual09", "pt_mine_arbocliff_usual10",
        "pt_mine_arbocliff_usual11", "pt_mine_arbocliff_usual12", "pt_mine_arbocliff_usual13",
        "pt_mine_arbocliff_usual14", "pt_mine_arbocliff_usual15", "pt_mine_arbocliff_usual16",
        "pt_mine_arbocliff_usual17", "pt_mine_fort_veinC01", "pt_mine_fort_veinC02", "pt_mine_fort_veinC03",
        "pt_mine_fort_veinC04", "pt_mine_fort_veinC05", "pt_mine_fort_veinC06", "pt_mine_fort_veinC07",
        "pt_mine_fort_veinC08", "pt_mine_fort_veinC09", "pt_mine_fort_veinC10", "pt_mine_fort_veinD01",
        "pt_mine_fort_veinD02", "pt_mine_fort_veinD03", "pt_mine_fort_veinD04", "pt_mine_fort_veinD05",
        "pt_mine_fort_veinD06", "pt_mine_fort_veinD07", "pt_mine_fort_veinD08", "pt_mine_fort_vein_rock01",
        "pt_mine_fort_vein_rock02", "pt_mine_fort_vein_rock03", "pt_mine_fort_vein_rock04",
        "pt_mine_fort_vein_rock05", "pt_mine_fort_vein_rock06", "pt_mine_fort_vein_rock07",
        "pt_mine_fort_vein_rock08", "pt_mine_fort_vein_rock09", "pt_mine_fort_vein_rock10",
        "pt_mine_fort_vein_rock11", "pt_mine_fort_vein_rock12", "pt_mine_fort_vein_rock13",
        "pt_mine_fort_vein_rock14", "pt_mine_fort_vein_rock15", "pt_mine_fort_vein_rock16",
        "pt_mine_fort_vein_rock17", "pt_mine_fort_vein_rock18", "pt_mine_fort_vein_rock19",
        "pt_mine_fort_vein_rock20", "pt_mine_fort_vein_rock21", "pt_mine_fort_vein_rock22",
        "pt_mine_fort_vein_rock23", "pt_mine_fort_vein_rock24", "pt_mine_fort_vein_rock25",
        "pt_mine_fort_vein_rock26", "pt_mine_zew_veinA01", "pt_mine_zew_veinA02", "pt_mine_zew_veinA03",
        "pt_mine_zew_veinA04", "pt_mine_zew_veinA05", "pt_mine_zew_veinA06", "pt_mine_zew_veinA07",
        "pt_mine_zew_veinA08", "pt_mine_zew_veinB01", "pt_mine_zew_veinB02", "pt_mine_zew_veinB03",
        "pt_mine_zew_veinB04", "pt_mine_zew_veinB05", "pt_mine_zew_veinB06", "pt_mine_zew_veinB07",
        "pt_mine_zew_veinB08", "pt_mine_zew_veinB09", "pt_mine_zew_veinB10", "pt_mine_zew_veinB11",
        "pt_mine_zew_veinB12", "pt_mine_zew_veinB13", "pt_mine_zew_veinB14", "pt_mine_zew_veinC01",
        "pt_mine_zew_veinC02", "pt_mine_zew_veinC03", "pt_mine_zew_veinC04", "pt_mine_zew_veinC05",
        "pt_mine_zew_veinC06", "pt_mine_zew_veinC07", "pt_mine_zew_veinC08", "pt_mine_zew_veinC09",
        "pt_mine_zew_veinC10", "pt_mine_zew_veinC11", "pt_mine_zew_veinC12", "pt_mine_zew_veinC13",
        "pt_mine_zew_veinC14", "pt_mine_zew_veinC15", "pt_mine_zew_veinC16", "pt_mine_zew_veinC17",
        "pt_mine_zew_veinD01", "pt_mine_zew_veinD02", "pt_mine_zew_veinD03", "pt_mine_zew_veinD04",
        "pt_mine_zew_veinD05", "pt_mongolfier", "pt_mongolfier_OLD", "pt_ole", "pt_organ_reward",
        "pt_particle_snow_1", "pt_particle_snow_10", "pt_particle_snow_11", "pt_particle_snow_12",
        "pt_particle_snow_13", "pt_particle_snow_14", "pt_particle_snow_15", "pt_particle_snow_16",
        "pt_particle_snow_17", "pt_particle_snow_18", "pt_particle_snow_2", "pt_particle_snow_3",
        "pt_particle_snow_4", "pt_particle_snow_5", "pt_particle_snow_6", "pt_particle_snow_7",
        "pt_particle_snow_8", "pt_particle_snow_9", "pt_pigeon_blast", "pt_pigeon_blast_b", "pt_pigeon_blast_c",
        "pt_pigeon_blast_d", "pt_pigeon_blast_e", "pt_reward", "pt_second_start", "pt_shatun", "pt_shatun_0",
        "pt_shatun_1", "pt_shatun_2", "pt_shatun_3", "pt_shatun_4", "pt_shatun_5", "pt_shatun_demo", "pt_sister",
        "pt_sister_tree", "pt_spawn_0", "pt_spawn_1", "pt_spawn_2", "pt_stiltman", "pt_test", "pt_trap_0",
        "pt_trap_1", "pt_trap_2", "pt_tutorial_jumper", "pt_tutorial_plant_a1", "pt_tutorial_plant_a2",
        "pt_tutorial_plant_a3", "pt_tutorial_plant_a4", "pt_tutorial_plant_a5", "pt_tutorial_plant_a6",
        "pt_tutorial_plant_a7", "pt_tutorial_plant_a8", "pt_tutorial_plant_a9", "pt_tutorial_plant_b1",
        "pt_tutorial_plant_b2", "pt_una1", "pt_ushan", "pt_ushan1", "pt_ushan2", "pt_ushan_0", "pt_ushan_1",
        "pt_ushan_2", "pt_ushan_3", "pt_ushan_4", "pt_ushan_5", "pt_ushan_6", "pt_ushan_7", "pt_ushan_8",
        "pt_ushan_respawn_0", "pt_ushan_respawn_1", "pt_ushan_respawn_2", "pt_uta", "pt_whaler", "pt_yani",
        "start", "tutorial_begin", "veins"
    };

    /**
     * Matching is case-sensitive, so pairs such as "P_LemnaMod_SmallTree1_camera" and
     * "p_lemnamod_smalltree1_camera" are two distinct entries. The mixed-case group has three
     * SmallTree names and the lower-case group has six, so the two sets do not correspond one to
     * one.
     */
    static final String[] CAMERAS = {
        "G2_Bench1_camera", "G2_Bench2_camera", "G2_BigtreeA1_camera", "G2_BigtreeA2_camera", "G2_BigtreeB1_camera",
        "G2_BigtreeC2_camera", "G2_BigtreeD1_camera", "G2_BigtreeD2_camera", "G2_treeA2_camera", "G2_treeA3_camera",
        "G2_treeB1_camera", "G2_treeC2_camera", "G2_treeC3_camera", "GrotDown", "GrotTop", "LocationEntrance",
        "P_FoggyRoots_TreeBent1_camera", "P_FoggyRoots_TreeBent2_camera", "P_FoggyRoots_TreeBent3_camera",
        "P_FoggyRoots_TreeCandle_MID1_camera", "P_FoggyRoots_TreeCandle_MID2_camera", "P_FoggyRoots_TreeCandle_MID3_camera",
        "P_FoggyRoots_TreeCandle_MID4_camera", "P_FoggyRoots_TreeCandle_MID5_camera", "P_FoggyRoots_TreeCandle_MID6_camera",
        "P_FoggyRoots_TreeDoubleUshan1_camera", "P_FoggyRoots_TreeDoubleUshan2_camera", "P_FoggyRoots_TreeDoubleUshan3_camera",
        "P_LemnaMod_SmallTree1_camera", "P_LemnaMod_SmallTree2_camera", "P_LemnaMod_SmallTree3_camera", "Platform3",
        "TunnelExit", "begincamera", "bottles_tree1_camera", "bottles_tree2_camera", "bottles_tree3_camera",
        "bottles_tree4_camera", "bottles_tree6_camera", "c1", "c2", "c3", "cam1", "entrance",
        "exit_turgortree1_camera", "g1_tree1_camera", "g1_tree2_camera", "g1_tree5_camera", "g1_tree6_camera",
        "g1_tree7_camera", "g1_tree8_camera", "g1_treeB1_camera", "g1_treeB2_camera", "g1_treeB3_camera",
        "g1_treeB4_camera", "g1_treeB5_camera", "g_bridgeship_tree1_camera", "g_bridgeship_tree2_camera",
        "g_bridgeship_tree3_camera", "g_bridgeship_tree4_camera", "g_bridgeship_tree5_camera", "girl_sister_tree1_camera",
        "girl_sister_tree1_camera_OLD", "p_lemnamod_smalltree1_camera", "p_lemnamod_smalltree2_camera",
        "p_lemnamod_smalltree3_camera", "p_lemnamod_smalltree4_camera", "p_lemnamod_smalltree5_camera",
        "p_lemnamod_smalltree6_camera", "pelican_spit_camera", "tutorial_tree_camera"
    };

    /**
     * Each of the eleven names in the Obscura labels (GIRLS plus "aya" and "echo") has a base
     * entry plus "_exit", "_exitcam" and "_lipsync" variants, and a "camera_girl_<name>" entry;
     * every one except "aya" also has "_dressed". The hunter entries carry two-digit numbers, from
     * "hunter_01_kolesnik" to "hunter_11_doppleganger", which fixes their order independently of
     * the alphabetical order of HUNTERS.
     */
    static final String[] ANIMATIONS = {
        "arena_dudochnik_moon", "ava", "ava_dressed", "ava_dressed_jump", "ava_exit", "ava_exitcam", "ava_lip_animations",
        "ava_lipsync", "aya", "aya_exit", "aya_exitcam", "aya_lipsync", "bulldog", "butterfly", "camera",
        "camera_flache", "camera_fort_fly", "camera_garden1_fly", "camera_girl_ava", "camera_girl_aya",
        "camera_girl_echo", "camera_girl_eli", "camera_girl_ima", "camera_girl_ire", "camera_girl_ole",
        "camera_girl_sister", "camera_girl_una", "camera_girl_uta", "camera_girl_yani", "camera_gorge_fly",
        "camera_intro", "camera_lattice_drop", "camera_mongolfier", "camera_mongolfiere_fly",
        "camera_surface_ending", "camera_whaler_cutscene", "caterpillar_ball_1", "caterpillar_ball_2",
        "caterpillar_ball_3", "caterpillar_ball_4", "cocoon", "echo", "echo_die", "echo_dressed",
        "echo_exit", "echo_exitcam", "echo_lipsync", "eli", "eli_dressed", "eli_exit", "eli_exitcam",
        "eli_lipsync", "eli_sphere", "execution_cam", "execution_pendulum", "foggyroots_mod_fly",
        "game_start", "game_start_new", "gestures", "gestures_load", "gnat", "golovastik", "hands",
        "hero", "hero_dead", "hero_finalcam", "herofly", "herofly_cam", "hunter_01_kolesnik",
        "hunter_01_kolesnik_talk", "hunter_02_ironclad", "hunter_02_ironclad_gun", "hunter_02_ironclad_lipsync",
        "hunter_02_ironclad_talk", "hunter_03_stiltman", "hunter_03_stiltman_lipsync", "hunter_03_stiltman_talk",
        "hunter_03_stiltman_talk2", "hunter_04_mongolfier", "hunter_04_mongolfier_lipsync", "hunter_04_mongolfier_talk",
        "hunter_05_whaler", "hunter_05_whaler_head_1", "hunter_05_whaler_head_2", "hunter_05_whaler_head_3",
        "hunter_05_whaler_lipsync", "hunter_05_whaler_talk", "hunter_06_driller", "hunter_06_driller_lipsync",
        "hunter_06_driller_talk", "hunter_07_caterpillar", "hunter_07_caterpillar_lipsync", "hunter_07_caterpillar_talk",
        "hunter_08_hole", "hunter_08_hole_head_talk", "hunter_08_hole_lipsync", "hunter_09_piper",
        "hunter_10_lattice", "hunter_10_lattice_lipsync", "hunter_10_lattice_talk", "hunter_11_doppleganger",
        "ima", "ima_dressed", "ima_exit", "ima_exitcam", "ima_lipsync", "ire", "ire_dressed", "ire_exit",
        "ire_exitcam", "ire_lipsync", "jumper", "liptest", "map_cutscene", "map_cutscene_camera",
        "mushroom1", "mushroom2", "mushroom3", "nahodka", "offspring", "ole", "ole_dressed", "ole_exit",
        "ole_exitcam", "ole_lipsync", "ole_swing", "pangolin", "pelican", "pelicanwater", "pendulum",
        "rodent", "shatun", "sister", "sister_dressed", "sister_exit", "sister_exitcam", "sister_lipsync",
        "sister_respawn", "sister_respawncam", "surface_ending_sister", "surface_first_exit", "surface_second_exit",
        "surface_third_exit", "talkA_flagA_animations", "talkC_chain_anims", "talkc_cameras", "treekiller",
        "truten", "twin_cam", "una", "una_dressed", "una_exit", "una_exitcam", "una_lipsync",
        "una_lipsync_generic", "ushan", "uta", "uta_dressed", "uta_exit", "uta_exitcam", "uta_lip_animations",
        "uta_lipsync", "uta_lipsync_generic", "uta_weak_lipsync", "worm", "worm_face", "yani", "yani_dressed",
        "yani_exit", "yani_exitcam", "yani_lipsync", "yani_sphere"
    };

    /**
     * Six names, each beginning with "gesture_"; nothing in this class links them by index to any
     * other array.
     */
    static final String[] THEMES = {
        "gesture_about_common", "gesture_about_hunter", "gesture_breach", "gesture_donor",
        "gesture_hunter_duel", "gesture_vampire"
    };

    /**
     * Five entries end in "_title" and name chapters; "key_" and "key_lbutton" are separate
     * strings, the first being the leading part of the second.
     */
    static final String[] STRINGS = {
        "chapter_confusion_title", "chapter_famine_title", "chapter_feast_title", "chapter_revelation_title",
        "chapter_witchhunt_title", "girl_data_init", "helper_lmouse_to_enter", "helper_skip",
        "hunter_data_init", "key_", "key_lbutton"
    };

    /**
     * Grouped by index: 0 to 10 are Obscura entries, 11 to 20 are Brother/Battle pairs for five
     * hunters, 21 is Plot, 22 to 24 are Surface 0 to 2, 25 to 35 are Finale entries, and 36 to 42
     * stand alone. The Obscura group starts with echo and aya, while the Finale group is
     * alphabetical, so a fixed offset does not map one group onto the other: index 0 is echo, but
     * index 25 is ava. Every label starts with "[*]" except the last, which starts with "[?]".
     */
    static final String[] EXTRA_LABELS = {
        "[*] Obscura: echo", "[*] Obscura: aya", "[*] Obscura: ava", "[*] Obscura: eli",
        "[*] Obscura: ima", "[*] Obscura: ire", "[*] Obscura: ole", "[*] Obscura: sister",
        "[*] Obscura: una", "[*] Obscura: uta", "[*] Obscura: yani", "[*] Brother: kolesnik",
        "[*] Battle: kolesnik", "[*] Brother: stiltman", "[*] Battle: stiltman", "[*] Brother: mongolfier",
        "[*] Battle: mongolfier", "[*] Brother: whaler", "[*] Battle: whaler", "[*] Brother: hole",
        "[*] Battle: hole", "[*] Plot", "[*] Surface: 0", "[*] Surface: 1", "[*] Surface: 2",
        "[*] Finale: ava", "[*] Finale: aya", "[*] Finale: echo", "[*] Finale: eli", "[*] Finale: ima",
        "[*] Finale: ire", "[*] Finale: ole", "[*] Finale: sister", "[*] Finale: una", "[*] Finale: uta",
        "[*] Finale: yani", "[*] Sister's death", "[*] Sister's return", "[*] Brother's appearance",
        "[*] Death of the Void", "[*] Hero's finale", "[*] Ole's birth", "[?] Backyard"
    };

    /**
     * Index-aligned with EXTRA_LABELS, but paths repeat. "Exit/exit_shaft_dark.xml" serves all
     * eleven finales (25 to 35), "up_level/up_level.xml" serves 22 to 24, "Arena/flache.xml"
     * appears at 14, 18 and 20, and "Map/obscure_ole.xml" appears at 6 and 41. A path alone
     * therefore cannot identify an entry; only the index, through its label or its commands, does.
     * For example, index 38 pairs "[*] Brother's appearance" with "Map/triumph.xml".
     */
    static final String[] EXTRA_SCENES = {
        "Map/obscure_echo.xml", "Map/obscure_aya.xml", "Map/obscure_ava.xml", "Map/obscure_eli.xml",
        "Map/obscure_ima.xml", "Map/obscure_ire.xml", "Map/obscure_ole.xml", "Map/obscure_sister.xml",
        "Map/obscure_una.xml", "Map/obscure_uta.xml", "Map/obscure_yani.xml", "Arena/huntertalk_B.xml",
        "Arena/dudochnik.xml", "Arena/huntertalk_A.xml", "Arena/flache.xml", "Arena/huntertalk_C.xml",
        "Arena/mongolfier.xml", "Arena/huntertalk_A.xml", "Arena/flache.xml", "Arena/huntertalk_C.xml",
        "Arena/flache.xml", "Garden/plot.xml", "up_level/up_level.xml", "up_level/up_level.xml",
        "up_level/up_level.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml",
        "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml",
        "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml", "Exit/exit_shaft_dark.xml",
        "Map/obscure_sister_death.xml", "Map/obscure_sister_respawn.xml", "Map/triumph.xml",
        "Map/map_death.xml", "Map/obscure_final.xml", "Map/obscure_ole.xml", "Map/backyard.xml"
    };

    /**
     * Ragged rows aligned with EXTRA_LABELS: indices 0 to 10 hold three commands, 11 to 20 and 36
     * hold two, and the rest hold one. Each string is a slash-prefixed command, with its arguments
     * after a space. Within every girl and hunter row, the /port_ensure_ command comes before the
     * /talk_ command. Brother and Battle rows differ only by the trailing "process_agression"
     * argument; for example, index 12, "[*] Battle: kolesnik", maps to "Arena/dudochnik.xml" and
     * {"/port_ensure_hunter kolesnik", "/talk_hunter kolesnik process_agression"}. Surface rows
     * pass the number shown in their label: index 22 runs "/surface_exit 0".
     */
    static final String[][] EXTRA_COMMANDS = {
        {"/open_zone 4", "/port_ensure_girl echo", "/talk_girl echo"}, {"/open_zone 4", "/port_ensure_girl aya", "/talk_girl aya"},
        {"/open_zone 4", "/port_ensure_girl ava", "/talk_girl ava"}, {"/open_zone 4", "/port_ensure_girl eli", "/talk_girl eli"},
        {"/open_zone 4", "/port_ensure_girl ima", "/talk_girl ima"}, {"/open_zone 4", "/port_ensure_girl ire", "/talk_girl ire"},
        {"/open_zone 4", "/port_ensure_girl ole", "/talk_girl ole"}, {"/open_zone 4", "/port_ensure_girl sister", "/talk_girl sister"},
        {"/open_zone 4", "/port_ensure_girl una", "/talk_girl una"}, {"/open_zone 4", "/port_ensure_girl uta", "/talk_girl uta"},
        {"/open_zone 4", "/port_ensure_girl yani", "/talk_girl yani"}, {"/port_ensure_hunter kolesnik", "/talk_hunter kolesnik"},
        {"/port_ensure_hunter kolesnik", "/talk_hunter kolesnik process_agression"}, {"/port_ensure_hunter stiltman", "/talk_hunter stiltman"},
        {"/port_ensure_hunter stiltman", "/talk_hunter stiltman process_agression"}, {"/port_ensure_hunter mongolfier", "/talk_hunter mongolfier"},
        {"/port_ensure_hunter mongolfier", "/talk_hunter mongolfier process_agression"}, {"/port_ensure_hunter whaler", "/talk_hunter whaler"},
        {"/port_ensure_hunter whaler", "/talk_hunter whaler process_agression"}, {"/port_ensure_hunter hole", "/talk_hunter hole"},
        {"/port_ensure_hunter hole", "/talk_hunter hole process_agression"}, {"/plot"}, {"/surface_exit 0"}, {"/surface_exit 1"},
        {"/surface_exit 2"}, {"/final ava"}, {"/final aya"}, {"/final echo"}, {"/final eli"}, {"/final ima"}, {"/final ire"},
        {"/final ole"}, {"/final sister"}, {"/final una"}, {"/final uta"}, {"/final yani"}, {"/port_ensure_girl sister", "/sister_die"},
        {"/respawn_sister"}, {"/hunter_demo kolesnik"}, {"/void"}, {"/end"}, {"/ole_born"}, {"/backyard"}
    };

    /**
     * Declaring this constructor removes the implicit public one, so even code in the same package
     * cannot write new DebugLevels(); together with final, this keeps the class as nothing more
     * than a holder for static arrays.
     */
    private DebugLevels() {
    }
}
