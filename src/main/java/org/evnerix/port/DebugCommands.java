/*
 * Builds the in-game debug command menus for an Android activity, with every label in one of four
 * languages chosen by words(). COMMANDS holds command templates: a keyword followed by parameter
 * placeholders, with brackets marking optional ones. commands() filters them by
 * Settings.legacyGame, and the category, name, help and value-list lookups turn each template into
 * menu entries. show() opens a category list (or a flat list in legacy mode) and leads the user
 * through command(), then argument() for each parameter, or free entry in enterCommand(). The
 * finished command line, or the list of lines from the level picker, goes to the caller's Consumer
 * after the root dialog is dismissed.
 */
package org.evnerix.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class DebugCommands {
    /**
     * Kept out of COMMANDS and appended by commands(). Its keyword is "setvar", so commandName,
     * commandHelp and command() compare the whole string against it first; otherwise it would be
     * named and handled like the generic setvar template.
     */
    static final String PHYSICS_COMMAND = "setvar show_physics value";

    /**
     * Each keyword here must have a case in commandCategory and commandName, and each placeholder
     * (brackets stripped) a case in parameterName and argumentValues; a missing case throws
     * IllegalArgumentException as soon as the menus are built. This order is also the order of the
     * flat legacy list.
     */
    static final String[] COMMANDS = {
        "/revert_girl hunter_name",
        "/damage color color_amount",
        "/flash",
        "/chapters chapter_num",
        "/chapter chapter_num",
        "/add_girl girl_name",
        "/talk_girl girl_name",
        "/kill_girl girl_name",
        "/open_zone [zone]",
        "/automonolog automonolog_name",
        "/add_hunter [hunter_name]",
        "/turgor",
        "/stronger",
        "/hunter_festival",
        "/hunter_festival_end",
        "/girl_execute",
        "/hunter_fights",
        "/sister_die",
        "/ole_born",
        "/end",
        "/void",
        "/final girl_name",
        "/meet_hunter hunter_index",
        "/hunter_demo hunter_name",
        "/openall",
        "/skip num_of_hours",
        "/save_map",
        "/gopt point_name",
        "/go location_number",
        "/realm domain_index color",
        "/add_fl color amount",
        "/add_al color amount",
        "/hunter_list",
        "/execution_start_cutscene",
        "/execute_girl_cutscene girl_name",
        "/fight_hunter attacker_hunter_name victim_hunter_name",
        "/trap_hunter hunter_name",
        "/execute_girl hunter_index",
        "/talk_hunter hunter_name [theme]",
        "/uplevel_camera animation_set camera_name",
        "/level_camera scene animation_set camera_name",
        "/surface_exit exit_number",
        "/giveall",
        "/kill_mongol",
        "/respawn_sister",
        "/backyard",
        "/plot",
        "/save save_name",
        "/load save_name",
        "/god",
        "setvar variable value",
        "getvar variable",
        "setting name [value]",
        "save_settings",
        "broadcast event [arguments]",
        "string string_name",
        "gamma [value]",
    };

    /**
     * This is the same array object as DebugLevels.IDS, not a copy, and it ignores the legacy
     * flag; code that must follow the current mode should call levelIds().
     */
    static final int[] LEVEL_IDS = DebugLevels.IDS;

    private DebugCommands() {
    }

    static int[] levelIds() {
        // Reads the flag on every call, so a mode switch takes effect the next time a menu is
        // built.
        return Settings.legacyGame ? DebugLevelsTension.IDS : LEVEL_IDS;
    }

    static String[] extraLabels() {
        return Settings.legacyGame
            ? DebugLevelsTension.EXTRA_LABELS
            : DebugLevels.EXTRA_LABELS;
    }

    static String[] levelCommands(int index) {
        int[] ids = levelIds();
        // Indices below ids.length map straight to a "/go" line. For example, with 10 ids, index 3
        // gives {"/go " + ids[3]}, and index 12 gives the third entry of the extra-command table.
        if (index < ids.length) {
            return new String[] {"/go " + ids[index]};
        }
        // EXTRA_COMMANDS must line up entry for entry with the EXTRA_LABELS that showLevels lists
        // after the level ids. Otherwise a label would run the wrong commands, or the lookup would
        // go out of bounds.
        String[][] extra = Settings.legacyGame
            ? DebugLevelsTension.EXTRA_COMMANDS
            : DebugLevels.EXTRA_COMMANDS;
        // Returns a clone, so the caller gets its own array and cannot change the shared static
        // table.
        return extra[index - ids.length].clone();
    }

    static void selectLevel(int index, Consumer<String[]> selection) {
        selection.accept(levelCommands(index));
    }

    /**
     * Builds a new list on every call, so the result follows the current legacy flag.
     * PHYSICS_COMMAND is always the last entry.
     */
    static String[] commands() {
        ArrayList<String> commands = new ArrayList<>();
        for (String command : COMMANDS) {
            // In legacy mode, /girl_execute becomes the parameterless /girl_executions, and the
            // six keywords listed below are dropped entirely.
            if (Settings.legacyGame) {
                // Matching on the keyword alone, so the template's parameters do not affect the
                // filter.
                String name = command.split(" ")[0];
                if (name.equals("/girl_execute")) {
                    commands.add("/girl_executions");
                    continue;
                }
                if (name.equals("/chapters") ||
                    name.equals("/ole_born") ||
                    name.equals("/end") ||
                    name.equals("/void") ||
                    name.equals("/realm") ||
                    name.equals("/execution_start_cutscene")) {
                    continue;
                }
            }
            commands.add(command);
        }
        commands.add(PHYSICS_COMMAND);
        return commands.toArray(new String[0]);
    }

    static String commandCategory(String command) {
        // Only the first space-separated word decides the category. PHYSICS_COMMAND therefore
        // falls under "setvar" in Settings and debugging.
        String keyword = command.split(" ")[0];
        switch (keyword) {
            case "/revert_girl":
            case "/add_hunter":
            case "/hunter_festival":
            case "/hunter_festival_end":
            case "/hunter_fights":
            case "/meet_hunter":
            case "/hunter_demo":
            case "/hunter_list":
            case "/fight_hunter":
            case "/trap_hunter":
            case "/execute_girl":
            case "/talk_hunter":
            case "/kill_mongol":
                return words("Brothers", "Братья", "Brüder", "Bracia");
            case "/damage":
            case "/open_zone":
            case "/turgor":
            case "/stronger":
            case "/add_fl":
            case "/add_al":
            case "/giveall":
            case "/god":
                return words("Hero and colour", "Герой и цвет", "Held und Farbe", "Bohater i kolor");
            case "/uplevel_camera":
            case "/level_camera":
            case "gamma":
                return words("Camera and graphics", "Камера и графика", "Kamera und Grafik", "Kamera i grafika");
            case "/flash":
            case "/openall":
            case "/save_map":
            case "/gopt":
            case "/go":
            case "/realm":
            case "/surface_exit":
            case "/backyard":
            case "/plot":
                return words("Locations and map", "Локации и карта", "Orte und Karte", "Lokacje i mapa");
            case "setvar":
            case "getvar":
            case "setting":
            case "save_settings":
            case "broadcast":
            case "string":
                return words("Settings and debugging", "Настройки и отладка", "Einstellungen und Debugging", "Ustawienia i debugowanie");
            case "/add_girl":
            case "/talk_girl":
            case "/kill_girl":
            case "/girl_execute":
            case "/girl_executions":
            case "/sister_die":
            case "/ole_born":
            case "/execute_girl_cutscene":
            case "/respawn_sister":
                return words("Sisters", "Сёстры", "Schwestern", "Siostry");
            case "/save":
            case "/load":
                return words("Saved games", "Сохранения", "Spielstände", "Zapisy gry");
            case "/chapters":
            case "/chapter":
            case "/automonolog":
            case "/end":
            case "/void":
            case "/final":
            case "/skip":
            case "/execution_start_cutscene":
                return words("Story and time", "Сюжет и время", "Handlung und Zeit", "Fabuła i czas");
            default:
                // Reached for any keyword missing from the cases above. Because categoryChoices()
                // and commandsInCategory() call this for every command, one missing keyword breaks
                // the whole menu.
                throw new IllegalArgumentException("Uncategorized command: " + command);
        }
    }

    /**
     * Picks a Collator whose locale follows the same language choice as words(). Sorting then uses
     * the rules of the displayed language; for example, a "be" language setting sorts with Russian
     * rules.
     */
    private static Collator alphabet() {
        return Collator.getInstance(new Locale(words("en", "ru", "de", "pl")));
    }

    /**
     * Deduplicates the localized category labels in first-seen order, then sorts them
     * alphabetically.
     */
    static String[] categoryChoices() {
        ArrayList<String> categories = new ArrayList<>();
        for (String command : commands()) {
            String category = commandCategory(command);
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }
        // Sorting happens before the "Enter command" entry is added, so that entry always stays
        // last; show() relies on this to detect it by position.
        categories.sort(alphabet());
        categories.add(words("Enter command", "Ввод команды", "Befehl eingeben", "Wpisz polecenie"));
        return categories.toArray(new String[0]);
    }

    /**
     * Matches on the localized label by string equality, so the category passed in must have been
     * produced under the same language setting. Otherwise nothing matches and the result is empty.
     */
    static String[] commandsInCategory(String category) {
        ArrayList<String> commands = new ArrayList<>();
        for (String command : commands()) {
            if (commandCategory(command).equals(category)) {
                commands.add(command);
            }
        }
        Collator collator = alphabet();
        // Sorts by the displayed name, not the raw template, so the list reads alphabetically in
        // the user's language.
        commands.sort((first, second) -> collator.compare(commandName(first), commandName(second)));
        return commands.toArray(new String[0]);
    }

    static String commandName(String command) {
        // Checked before the keyword switch; otherwise "setvar" would give this entry the generic
        // "Set a world variable" name.
        if (command.equals(PHYSICS_COMMAND)) {
            return words("Physical boundaries and collisions",
                    "Физические границы и коллизии",
                    "Physikalische Grenzen und Kollisionen",
                    "Granice fizyczne i kolizje");
        }
        // The cases /girl_execute and /girl_executions share one name, so the entry reads the same
        // in both modes.
        switch (command.split(" ")[0]) {
            case "/revert_girl": return words("Reset a Brother's Sister choice", "Сбросить выбор Сестры у Брата", "Schwesterwahl eines Bruders zurücksetzen", "Zresetuj wybór Siostry przez Brata");
            case "/damage": return words("Damage the hero with colour", "Нанести герою урон цветом", "Helden mit Farbe verletzen", "Zadaj bohaterowi obrażenia kolorem");
            case "/flash": return words("Update the map", "Обновить карту", "Karte aktualisieren", "Odśwież mapę");
            case "/chapters": return words("Play a chapter scene", "Запустить сцену главы", "Kapitelszene abspielen", "Odtwórz scenę rozdziału");
            case "/chapter": return words("Set the story chapter", "Изменить главу сюжета", "Handlungskapitel setzen", "Ustaw rozdział fabuły");
            case "/add_girl": return words("Add a Sister", "Добавить Сестру", "Schwester hinzufügen", "Dodaj Siostrę");
            case "/talk_girl": return words("Talk to a Sister", "Поговорить с Сестрой", "Mit einer Schwester sprechen", "Porozmawiaj z Siostrą");
            case "/kill_girl": return words("Kill a Sister", "Убить Сестру", "Schwester töten", "Zabij Siostrę");
            case "/open_zone": return words("Unlock hearts", "Открыть сердца", "Herzen freischalten", "Odblokuj serca");
            case "/automonolog": return words("Play an inner monologue", "Запустить внутренний монолог", "Inneren Monolog abspielen", "Odtwórz monolog wewnętrzny");
            case "/add_hunter": return words("Add a Brother", "Добавить Брата", "Bruder hinzufügen", "Dodaj Brata");
            case "/turgor": return words("Enter Turgor", "Войти в Тургор", "Turgor erreichen", "Osiągnij Turgor");
            case "/stronger": return words("Strengthen the hero", "Усилить героя", "Helden stärken", "Wzmocnij bohatera");
            case "/hunter_festival": return words("Start the Brothers' festival", "Начать праздник Братьев", "Fest der Brüder starten", "Rozpocznij święto Braci");
            case "/hunter_festival_end": return words("End the Brothers' festival", "Завершить праздник Братьев", "Fest der Brüder beenden", "Zakończ święto Braci");
            case "/girl_execute":
            case "/girl_executions": return words("Start the Sisters' executions", "Начать казни Сестёр", "Hinrichtungen der Schwestern starten", "Rozpocznij egzekucje Sióstr");
            case "/hunter_fights": return words("Start fights between Brothers", "Начать бои между Братьями", "Kämpfe zwischen Brüdern starten", "Rozpocznij walki między Braćmi");
            case "/sister_die": return words("Play Sister's death", "Показать смерть Сестры", "Tod der Schwester abspielen", "Odtwórz śmierć Siostry");
            case "/ole_born": return words("Play Ole's birth", "Показать рождение Оле", "Oles Geburt abspielen", "Odtwórz narodziny Ole");
            case "/end": return words("Play the hero's finale", "Запустить финал героя", "Finale des Helden abspielen", "Odtwórz finał bohatera");
            case "/void": return words("Play the death of the Void", "Показать гибель Пустоты", "Untergang der Leere abspielen", "Odtwórz śmierć Pustki");
            case "/final": return words("Play a Sister's finale", "Запустить финал Сестры", "Finale einer Schwester abspielen", "Odtwórz finał Siostry");
            case "/meet_hunter": return words("Meet a Brother", "Встретить Брата", "Einem Bruder begegnen", "Spotkaj Brata");
            case "/hunter_demo": return words("Play a Brother's appearance", "Показать появление Брата", "Auftritt eines Bruders abspielen", "Odtwórz pojawienie się Brata");
            case "/openall": return words("Unlock all locations", "Открыть все локации", "Alle Orte freischalten", "Odblokuj wszystkie lokacje");
            case "/skip": return words("Advance game time", "Промотать игровое время", "Spielzeit vorspulen", "Przewiń czas gry");
            case "/save_map": return words("Save the map state", "Сохранить состояние карты", "Kartenzustand speichern", "Zapisz stan mapy");
            case "/gopt": return words("Move to a named point", "Перейти к именованной точке", "Zu einem benannten Punkt gehen", "Przejdź do nazwanego punktu");
            case "/go": return words("Go to a location", "Перейти в локацию", "Zu einem Ort wechseln", "Przejdź do lokacji");
            case "/realm": return words("Change a domain's colour", "Изменить цвет владения", "Farbe eines Gebiets ändern", "Zmień kolor domeny");
            case "/add_fl": return words("Add colour to Memory", "Добавить цвет в Память", "Farbe zur Erinnerung hinzufügen", "Dodaj kolor do Pamięci");
            case "/add_al": return words("Add colour to the Palette", "Добавить цвет в Палитру", "Farbe zur Palette hinzufügen", "Dodaj kolor do Palety");
            case "/hunter_list": return words("List Brothers and their indices", "Показать Братьев и их номера", "Brüder und ihre Nummern auflisten", "Pokaż Braci i ich numery");
            case "/execution_start_cutscene": return words("Play the execution opening", "Показать начало казни", "Beginn der Hinrichtung abspielen", "Odtwórz początek egzekucji");
            case "/execute_girl_cutscene": return words("Play a Sister's execution", "Показать казнь Сестры", "Hinrichtung einer Schwester abspielen", "Odtwórz egzekucję Siostry");
            case "/fight_hunter": return words("Make two Brothers fight", "Стравить двух Братьев", "Zwei Brüder kämpfen lassen", "Wywołaj walkę dwóch Braci");
            case "/trap_hunter": return words("Trap a Brother", "Поймать Брата в ловушку", "Bruder in eine Falle locken", "Złap Brata w pułapkę");
            case "/execute_girl": return words("Order a Brother to execute a Sister", "Отправить Брата на казнь Сестры", "Bruder zur Hinrichtung einer Schwester schicken", "Wyślij Brata na egzekucję Siostry");
            case "/talk_hunter": return words("Talk to a Brother", "Поговорить с Братом", "Mit einem Bruder sprechen", "Porozmawiaj z Bratem");
            case "/uplevel_camera": return words("Play a surface camera", "Запустить камеру на поверхности", "Oberflächenkamera abspielen", "Uruchom kamerę na powierzchni");
            case "/level_camera": return words("Play a scene camera", "Запустить камеру сцены", "Szenenkamera abspielen", "Uruchom kamerę sceny");
            case "/surface_exit": return words("Go to the surface", "Выйти на поверхность", "Zur Oberfläche gehen", "Wyjdź na powierzchnię");
            case "/giveall": return words("Give all hearts and colour", "Выдать все сердца и цвет", "Alle Herzen und Farbe geben", "Daj wszystkie serca i kolor");
            case "/kill_mongol": return words("Play Mongolfier's death", "Показать гибель Монгольфьера", "Mongolfiers Tod abspielen", "Odtwórz śmierć Mongolfiera");
            case "/respawn_sister": return words("Bring Sister back", "Вернуть Сестру", "Schwester zurückbringen", "Przywróć Siostrę");
            case "/backyard": return words("Go to the Backyard", "Перейти на задний двор", "Zum Hinterhof wechseln", "Przejdź na podwórko");
            case "/plot": return words("Go to the Plot", "Перейти на делянку", "Zum Grundstück wechseln", "Przejdź na działkę");
            case "/save": return words("Save the game", "Сохранить игру", "Spiel speichern", "Zapisz grę");
            case "/load": return words("Load a saved game", "Загрузить сохранение", "Spielstand laden", "Wczytaj zapis");
            case "/god": return words("Toggle invulnerability", "Переключить неуязвимость", "Unverwundbarkeit umschalten", "Przełącz nieśmiertelność");
            case "setvar": return words("Set a world variable", "Изменить переменную мира", "Weltvariable setzen", "Ustaw zmienną świata");
            case "getvar": return words("Read a world variable", "Прочитать переменную мира", "Weltvariable lesen", "Odczytaj zmienną świata");
            case "setting": return words("Read or change a setting", "Прочитать или изменить настройку", "Einstellung lesen oder ändern", "Odczytaj lub zmień ustawienie");
            case "save_settings": return words("Save settings", "Сохранить настройки", "Einstellungen speichern", "Zapisz ustawienia");
            case "broadcast": return words("Send a game event", "Отправить игровое событие", "Spielereignis senden", "Wyślij zdarzenie gry");
            case "string": return words("Look up game text", "Найти игровой текст", "Spieltext nachschlagen", "Wyszukaj tekst gry");
            case "gamma": return words("Read or change gamma", "Прочитать или изменить гамму", "Gamma lesen oder ändern", "Odczytaj lub zmień gammę");
            default: throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    static String parameterName(String argument) {
        // Brackets are stripped, so "[zone]" and "zone" share one label.
        String name = argument.replace("[", "").replace("]", "");
        switch (name) {
            case "girl_name": return words("Sister", "Сестра", "Schwester", "Siostra");
            case "hunter_name": return words("Brother", "Брат", "Bruder", "Brat");
            case "attacker_hunter_name": return words("Attacking Brother", "Атакующий Брат", "Angreifender Bruder", "Atakujący Brat");
            case "victim_hunter_name": return words("Target Brother", "Брат-цель", "Angegriffener Bruder", "Atakowany Brat");
            case "color": return words("Colour", "Цвет", "Farbe", "Kolor");
            case "chapter_num": return words("Chapter", "Глава", "Kapitel", "Rozdział");
            case "zone": return words("Heart number", "Номер сердца", "Herznummer", "Numer serca");
            case "automonolog_name": return words("Monologue", "Монолог", "Monolog", "Monolog");
            case "hunter_index": return words("Brother index", "Номер Брата", "Brudernummer", "Numer Brata");
            case "num_of_hours": return words("Game hours", "Игровые часы", "Spielstunden", "Godziny gry");
            case "point_name": return words("Point", "Точка", "Punkt", "Punkt");
            case "location_number": return words("Location", "Локация", "Ort", "Lokacja");
            case "domain_index": return words("Domain index", "Номер владения", "Gebietsnummer", "Numer domeny");
            case "amount":
            case "color_amount": return words("Amount", "Количество", "Menge", "Ilość");
            case "theme": return words("Conversation topic", "Тема разговора", "Gesprächsthema", "Temat rozmowy");
            case "animation_set": return words("Animation set", "Набор анимаций", "Animationssatz", "Zestaw animacji");
            case "camera_name": return words("Camera", "Камера", "Kamera", "Kamera");
            case "scene": return words("Scene", "Сцена", "Szene", "Scena");
            case "exit_number": return words("Surface entrance", "Выход на поверхность", "Oberflächenausgang", "Wyjście na powierzchnię");
            case "save_name": return words("Save name", "Имя сохранения", "Spielstandname", "Nazwa zapisu");
            case "variable": return words("Variable", "Переменная", "Variable", "Zmienna");
            case "value": return words("Value", "Значение", "Wert", "Wartość");
            case "name": return words("Setting", "Настройка", "Einstellung", "Ustawienie");
            case "event": return words("Event", "Событие", "Ereignis", "Zdarzenie");
            case "arguments": return words("Event arguments", "Параметры события", "Ereignisparameter", "Argumenty zdarzenia");
            case "string_name": return words("Text identifier", "Идентификатор текста", "Textkennung", "Identyfikator tekstu");
            default: throw new IllegalArgumentException("Unknown command argument: " + argument);
        }
    }

    static String commandHelp(String command) {
        // Handled before splitting because its "show_physics value" words are not placeholders
        // that parameterName knows.
        if (command.equals(PHYSICS_COMMAND)) {
            return command + "\n\n" + words(
                "1 shows collision boundaries; 0 hides them.",
                "1 — показать границы коллизий; 0 — скрыть.",
                "1 zeigt Kollisionsgrenzen; 0 blendet sie aus.",
                "1 pokazuje granice kolizji; 0 je ukrywa.");
        }
        // Splits on runs of spaces. For the single-space templates in COMMANDS, this gives the
        // same parts as split(" ") elsewhere.
        String[] parts = command.split(" +");
        // Parameterless templates such as "/flash" or "/girl_executions" get a fixed "No
        // parameters." line.
        if (parts.length == 1) {
            return command + "\n\n" + words(
                "No parameters.", "Без параметров.", "Keine Parameter.", "Bez parametrów.");
        }
        // Only one newline here because each parameter line begins with its own, so the first
        // parameter line follows a blank line, matching the other branches.
        StringBuilder help = new StringBuilder(command).append("\n");
        // Each placeholder adds one line. For "/talk_hunter hunter_name [theme]", the result is
        // the template, a blank line, "Brother: Choose a value…", and "Conversation topic: Choose
        // a value… Optional."
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            String name = part.replace("[", "").replace("]", "");
            help.append("\n").append(parameterName(part)).append(": ");
            if (name.equals("zone")) {
                help.append(words(
                    "0–20 (21 hearts). Omit the number to unlock one random closed heart.",
                    "0–20 (21 сердце). Без номера открывается одно случайное закрытое сердце.",
                    "0–20 (21 Herzen). Ohne Nummer wird ein zufälliges geschlossenes Herz freigeschaltet.",
                    "0–20 (21 serc). Bez numeru odblokowuje jedno losowe zamknięte serce."));
            } else if (name.equals("chapter_num") || name.equals("color")) {
                // The range matches numbers(7) in argumentValues, which lists "0" to "6" for both
                // of these parameters.
                help.append("0–6.");
            } else if (name.equals("exit_number")) {
                help.append(words(
                    "0, 1 or 2; 255 is the original special entrance.",
                    "0, 1 или 2; 255 — специальный вход оригинальной игры.",
                    "0, 1 oder 2; 255 ist der ursprüngliche Sondereingang.",
                    "0, 1 lub 2; 255 to specjalne wejście oryginalnej gry."));
            } else if (name.equals("hunter_index")) {
                // The upper bound follows the hunter table for the current mode. For example, 8
                // entries gives "0–7.", the same range that numbers() offers in the picker.
                help.append("0–").append((Settings.legacyGame ? DebugLevelsTension.HUNTERS : DebugLevels.HUNTERS).length - 1).append('.');
            } else {
                help.append(words(
                    "Choose a value from the list or enter your own.",
                    "Выберите значение из списка или введите своё.",
                    "Wert aus der Liste wählen oder selbst eingeben.",
                    "Wybierz wartość z listy lub wpisz własną."));
            }
            // The zone text already explains leaving the number out, so the generic "Optional."
            // note is skipped for it.
            if (part.startsWith("[") && !name.equals("zone")) {
                help.append(' ').append(words("Optional.", "Необязательный параметр.", "Optional.", "Parametr opcjonalny."));
            }
        }
        return help.toString();
    }

    private static AlertDialog.Builder dialog(Activity activity) {
        // Every dialog uses this Material alert theme. Views are built with builder.getContext()
        // so they inherit the themed context.
        return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
    }

    static void show(Activity activity, Consumer<String[]> selection) {
        if (Settings.legacyGame) {
            showLegacy(activity, selection);
            return;
        }
        // A one-slot array lets the finish lambda reach the dialog that is only created further
        // down. It is filled before show(), so it is set by the time any click runs.
        AlertDialog[] holder = new AlertDialog[1];
        // Closes the root menu before passing the result on. A callback that opens its own UI
        // therefore does not sit underneath this dialog.
        Consumer<String[]> finish = chosen -> {
            holder[0].dismiss();
            selection.accept(chosen);
        };
        // Wraps a single command line as a one-element array for the caller's list-based consumer.
        Consumer<String> finishOne = value -> finish.accept(new String[] {value});
        String[] categories = categoryChoices();
        AlertDialog.Builder builder = dialog(activity);
        ListView list = new ListView(builder.getContext());
        list.setAdapter(new ArrayAdapter<>(builder.getContext(),
            android.R.layout.simple_list_item_1, categories));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The last entry is the "Enter command" label that categoryChoices appends after
            // sorting. It opens free entry with an empty hint command and no prefilled text.
            if (position == categories.length - 1) {
                enterCommand(activity, finishOne, "", "");
                return;
            }
            String category = categories[position];
            // Computed on each click. The title and the name-to-template mapping come from the
            // same call, so names[choice] and commands[choice] always refer to the same command.
            String[] commands = commandsInCategory(category);
            String[] names = new String[commands.length];
            for (int i = 0; i < commands.length; i++) {
                names[i] = commandName(commands[i]);
            }
            // The category dialog's Back button has no listener and only closes itself, leaving
            // the root list open.
            dialog(activity)
                .setTitle(category)
                .setItems(names, (dialog, choice) ->
                    command(activity, finishOne, finish, commands[choice]))
                .setNegativeButton(words("Back", "Назад", "Zurück", "Wstecz"), null)
                .show();
        });
        holder[0] = builder
            .setTitle(Settings.text(Settings.T_DEBUG_LIST))
            .setView(list)
            .setNegativeButton(words("Close", "Закрыть", "Schließen", "Zamknij"), null)
            .create();
        holder[0].show();
    }

    /**
     * In legacy mode, shows every filtered command in one flat list in catalogue order, without
     * categories or sorting. The choose, run and finish flow through command() is the same.
     */
    private static void showLegacy(Activity activity, Consumer<String[]> selection) {
        AlertDialog[] holder = new AlertDialog[1];
        Consumer<String[]> finish = chosen -> {
            holder[0].dismiss();
            selection.accept(chosen);
        };
        Consumer<String> finishOne = value -> finish.accept(new String[] {value});
        AlertDialog.Builder builder = dialog(activity);
        LinearLayout panel = new LinearLayout(builder.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // Converts 14 dp to pixels. At a density of 2.0 this gives 28 px of side padding; the
        // label gets half of that, 14 px, above and below.
        int padding = Math.round(14f * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, 0, padding, 0);
        TextView label = new TextView(builder.getContext());
        label.setText(words(
            "All commands (tap to select)",
            "Все команды (тап — выбор)",
            "Alle Befehle (zum Auswählen antippen)",
            "Wszystkie polecenia (dotknij, aby wybrać)"));
        label.setPadding(0, padding / 2, 0, padding / 2);
        panel.addView(label);
        String[] commands = commands();
        String[] names = new String[commands.length];
        for (int i = 0; i < commands.length; i++) names[i] = commandName(commands[i]);
        ListView list = new ListView(builder.getContext());
        list.setAdapter(new ArrayAdapter<>(builder.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) ->
            command(activity, finishOne, finish, commands[position]));
        // The list gets a fixed height of 48% of the screen height (for example, 960 px on a 2000
        // px tall screen) rather than wrapping its content.
        int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.48f);
        panel.addView(list, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
        holder[0] = builder
            .setTitle(Settings.text(Settings.T_DEBUG_LIST))
            .setView(panel)
            .setNegativeButton(words("Close", "Закрыть", "Schließen", "Zamknij"), null)
            .create();
        holder[0].show();
    }

    /**
     * Lists every level id first, then the extra labels. A choice index goes through selectLevel,
     * which turns it into "/go" or the matching extra command list.
     */
    static void showLevels(Activity activity, Consumer<String[]> selection) {
        int[] levels = levelIds();
        String[] extra = extraLabels();
        String[] items = new String[levels.length + extra.length];
        for (int i = 0; i < levels.length; i++) {
            // The label is the game text entry at the level id plus 15, followed by the raw id.
            // For example, id 3 reads gameText(18) + "  (3)".
            items[i] = Settings.gameText(levels[i] + 15) + "  (" + levels[i] + ")";
        }
        System.arraycopy(extra, 0, items, levels.length, extra.length);
        dialog(activity)
            .setTitle(words("Level selection", "Выбор уровня", "Level wählen", "Wybór poziomu"))
            .setItems(items, (dialog, choice) -> selectLevel(choice, selection))
            .setNegativeButton(words("Cancel", "Отмена", "Abbrechen", "Anuluj"), null)
            .show();
    }

    /**
     * finishOne takes one finished command line. finish takes a list and is handed to the level
     * picker.
     */
    private static void command(Activity activity, Consumer<String> finishOne, Consumer<String[]> finish, String command) {
        // The positive button says "Choose parameters" for any template with a space, and
        // "Execute" otherwise. A parameterless command still goes through argument(), which
        // finishes at once with the bare keyword.
        dialog(activity)
            .setTitle(commandName(command))
            .setMessage(commandHelp(command))
            .setPositiveButton(command.contains(" ")
                    ? words("Choose parameters", "Выбрать параметры", "Parameter wählen", "Wybierz parametry")
                    : words("Execute", "Выполнить", "Ausführen", "Wykonaj"),
                (dialog, which) -> {
                // "/go" uses the level picker instead of a plain number list. It receives the list
                // consumer because an extra level entry can produce several command lines.
                if (command.startsWith("/go ")) {
                    showLevels(activity, finish);
                    return;
                }
                // The physics toggle offers Show and Hide instead of the generic value list,
                // producing "setvar show_physics 1" or "setvar show_physics 0".
                if (command.equals(PHYSICS_COMMAND)) {
                    dialog(activity)
                        .setTitle(commandName(command))
                        .setItems(new String[] {
                            words("Show", "Показать", "Anzeigen", "Pokaż"),
                            words("Hide", "Скрыть", "Ausblenden", "Ukryj"),
                        }, (choiceDialog, choice) ->
                            finishOne.accept("setvar show_physics " + (choice == 0 ? "1" : "0")))
                        .setNegativeButton(words("Cancel", "Отмена", "Abbrechen", "Anuluj"), null)
                        .show();
                    return;
                }
                String[] parts = command.split(" +");
                // Starts at parts[1] with the keyword as the text built so far. Each chosen value
                // is appended with a space until every placeholder is filled.
                argument(activity, finishOne, command, parts, 1, parts[0]);
            })
            .setNeutralButton(words("Enter command…", "Ввести команду…", "Befehl eingeben…", "Wpisz polecenie…"),
                (dialog, which) -> enterCommand(activity, finishOne, command,
                    command.equals(PHYSICS_COMMAND) ? "setvar show_physics " : command.split(" ")[0] + " "))
            .setNegativeButton(words("Cancel", "Отмена", "Abbrechen", "Anuluj"), null)
            .show();
    }

    private static void argument(
        Activity activity,
        Consumer<String> finishOne,
        String command,
        String[] parts,
        int index,
        String suggestion
    ) {
        // All placeholders are filled (or skipped), so the accumulated line is the finished
        // command.
        if (index == parts.length) {
            finishOne.accept(suggestion);
            return;
        }
        String argument = parts[index];
        String[] values = argumentValues(argument);
        // Labels are edited on a copy, so the value arrays, which may be shared static tables, are
        // never overwritten with display text.
        String[] labels = values.clone();
        for (int i = 0; i < labels.length; i++) {
            // An empty value is the "leave out" choice that argumentValues adds for optional
            // parameters.
            if (labels[i].isEmpty()) {
                labels[i] = argument.equals("[zone]")
                    ? words("Random locked heart", "Случайное закрытое сердце", "Zufälliges geschlossenes Herz", "Losowe zamknięte serce")
                    : words("Default", "По умолчанию", "Standard", "Domyślne");
            } else if (argument.equals("color") && !command.startsWith("/realm ")) {
                labels[i] = Settings.gameText(Integer.parseInt(values[i]));
            }
        }
        dialog(activity)
            .setTitle(commandName(command) + " · " + parameterName(argument))
            .setItems(labels, (dialog, choice) -> argument(activity, finishOne, command, parts,
                values[choice].isEmpty() ? parts.length : index + 1,
                suggestion + (values[choice].isEmpty() ? "" : " " + values[choice])))
            .setNeutralButton(words("Enter command…", "Ввести команду…", "Befehl eingeben…", "Wpisz polecenie…"),
                (dialog, choice) -> enterCommand(activity, finishOne, command, suggestion + " "))
            .setNegativeButton(words("Cancel", "Отмена", "Abbrechen", "Anuluj"), null)
            .show();
    }

    /**
     * Returns the selectable values for one placeholder, read from the current mode's tables where
     * the value depends on the game. For required parameters, the returned array may be the shared
     * table itself.
     */
    static String[] argumentValues(String argument) {
        boolean optional = argument.startsWith("[");
        String name = argument.replace("[", "").replace("]", "");
        String[] values;
        switch (name) {
            case "girl_name":
                values = Settings.legacyGame ? DebugLevelsTension.GIRLS : DebugLevels.GIRLS;
                break;
            case "hunter_name":
            case "attacker_hunter_name":
            case "victim_hunter_name":
                values = Settings.legacyGame ? DebugLevelsTension.HUNTERS : DebugLevels.HUNTERS;
                break;
            case "automonolog_name":
                values = Settings.legacyGame
                    ? DebugLevelsTension.AUTOMONOLOGS
                    : DebugLevels.AUTOMONOLOGS;
                break;
            case "point_name":
                values = Settings.legacyGame ? DebugLevelsTension.POINTS : DebugLevels.POINTS;
                break;
            case "animation_set":
                values = Settings.legacyGame
                    ? DebugLevelsTension.ANIMATIONS
                    : DebugLevels.ANIMATIONS;
                break;
            case "camera_name":
                values = Settings.legacyGame ? DebugLevelsTension.CAMERAS : DebugLevels.CAMERAS;
                break;
            case "scene":
                values = Settings.legacyGame ? DebugLevelsTension.SCENES : DebugLevels.SCENES;
                break;
            case "variable":
                values = Settings.legacyGame
                    ? DebugLevelsTension.VARIABLES
                    : DebugLevels.VARIABLES;
                break;
            case "event":
                values = Settings.legacyGame ? DebugLevelsTension.EVENTS : DebugLevels.EVENTS;
                break;
            case "string_name":
                values = Settings.legacyGame ? DebugLevelsTension.STRINGS : DebugLevels.STRINGS;
                break;
            case "theme":
                values = Settings.legacyGame ? DebugLevelsTension.THEMES : DebugLevels.THEMES;
                break;
            case "name":
                values = new String[] {
                    "PortFOV",
                    "PortVeinBrightness",
                    "PortTouchAdaptations",
                    "PortShowMenuButton",
                    "PortShowMenuLabels",
                    "PortShowActionButton",
                    "PortShowBodyButton",
                    "PortDebugCommands",
                    "MouseSensitivity",
                    "InvertMouse",
                    "GammaCorrection",
                };
                break;
            case "color":
            case "chapter_num":
                // numbers(7) gives "0" to "6", matching the range stated in commandHelp.
                values = numbers(7);
                break;
            case "zone":
                values = numbers(21);
                break;
            case "domain_index":
                values = numbers(12);
                break;
            case "hunter_index":
                // The index range follows the length of the hunter-name table, so indices and
                // names cover the same Brothers.
                values = numbers(Settings.legacyGame
                    ? DebugLevelsTension.HUNTERS.length
                    : DebugLevels.HUNTERS.length);
                break;
            case "exit_number":
                values = new String[] {"0", "1", "2", "255"};
                break;
            case "location_number": {
                // Offers only the plain level ids; the extra level entries are reachable only
                // through the level picker.
                int[] ids = levelIds();
                values = new String[ids.length];
                for (int i = 0; i < values.length; i++) values[i] = Integer.toString(ids[i]);
                break;
            }
            case "amount":
            case "color_amount":
                values = new String[] {"1", "10", "100", "1000", "10000", "100000"};
                break;
            case "num_of_hours":
                values = new String[] {"1", "2", "4", "6", "12", "24"};
                break;
            case "save_name":
                values = new String[] {"debug", "debug2", "debug3", "quicksave"};
                break;
            case "value":
                values = new String[] {"0", "1", "1.25", "1.5", "2", "5", "10", "50", "55", "70", "100", "125", "150", "200", "500"};
                break;
            case "arguments":
                // A single empty value, so "[arguments]" can only be left out from the list; real
                // arguments must be typed through free entry.
                values = new String[] {""};
                break;
            default:
                throw new IllegalArgumentException("Unknown command argument: " + argument);
        }
        // Optional arguments get an empty first choice that leaves them out.
        if (optional && (values.length != 1 || !values[0].isEmpty())) {
            // Grows the array by one and shifts every value right by one slot. System.arraycopy
            // handles the overlapping ranges correctly, so "[zone]" becomes "", "0", …, "20" (22
            // entries).
            String[] optionalValues = Arrays.copyOf(values, values.length + 1);
            System.arraycopy(optionalValues, 0, optionalValues, 1, values.length);
            optionalValues[0] = "";
            return optionalValues;
        }
        return values;
    }

    /**
     * Returns decimal strings from "0" to count − 1; a count of 0 gives an empty array.
     */
    private static String[] numbers(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) values[i] = Integer.toString(i);
        return values;
    }

    private static void enterCommand(
        Activity activity,
        Consumer<String> finishOne,
        String command,
        String suggestion
    ) {
        AlertDialog.Builder builder = dialog(activity);
        // Built with the themed builder context so the field matches the dialog style.
        EditText field = new EditText(builder.getContext());
        field.setSingleLine(true);
        field.setText(suggestion);
        // The template is shown as a hint, so the expected parameters stay visible while typing;
        // free entry from the category list shows a generic hint instead.
        field.setHint(command.isEmpty()
            ? words("Command", "Команда", "Befehl", "Polecenie")
            : command);
        // Puts the cursor after any prefilled keyword so typing continues from there.
        field.setSelection(field.length());
        AlertDialog dialog = builder
            .setTitle(command.isEmpty()
                ? words("Enter command", "Ввод команды", "Befehl eingeben", "Wpisz polecenie")
                : commandName(command))
            .setView(field)
            .setPositiveButton(words("Execute", "Выполнить", "Ausführen", "Wykonaj"), null)
            .setNegativeButton(words("Cancel", "Отмена", "Abbrechen", "Anuluj"), null)
            .create();
        // getButton only returns the button once the dialog has been shown, so the click handler
        // is attached here.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                // Surrounding whitespace is trimmed before validation, so an input of spaces alone
                // counts as empty and is rejected.
                String entered = field.getText().toString().trim();
                if (!validCommand(entered)) {
                    field.setError(words(
                        "Enter one command, up to 511 UTF-8 bytes",
                        "Введите одну команду длиной до 511 байт UTF-8",
                        "Einen Befehl mit bis zu 511 UTF-8-Bytes eingeben",
                        "Wpisz jedno polecenie do 511 bajtów UTF-8"));
                    return;
                }
                // The root menu is closed through finishOne before this entry dialog is dismissed.
                finishOne.accept(entered);
                dialog.dismiss();
            }));
        dialog.show();
        // The cursor is only focused for blank free entry; prefilled entry keeps its default
        // focus.
        if (command.isEmpty()) {
            field.requestFocus();
        }
    }

    // Accepts non-empty printable text whose UTF-8 size stays below 512 bytes.
    static boolean validCommand(String command) {
        // Rejects an empty string immediately.
        if (command.isEmpty()) {
            return false;
        }
        int bytes = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // Rejects any C0 control character (including tab and newline) and DEL, so the input
            // cannot carry a line break or hidden control codes.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
            // Counts 1 byte up to 0x7F, 2 up to 0x7FF, and 3 otherwise, so each half of a
            // surrogate pair counts as 3. For example, 255 Cyrillic letters use 510 bytes and
            // pass, while 256 reach 512 and fail.
            bytes += c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
            // Stops at the first character that brings the count to 512, so the loop never scans
            // past the limit on long input.
            if (bytes >= 512) {
                return false;
            }
        }
        return true;
    }

    private static String language() {
        // Every localized label in this class passes through this single lookup.
        return Settings.language();
    }

    /**
     * Returns one of the four given texts, choosing by the current language setting each time it
     * is called, so labels follow a language change on the next menu build.
     */
    private static String words(String en, String ru, String de, String pl) {
        String language = language();
        // A language starting with "ru", or exactly "uk" or "be", gets the Russian text.
        if (language.startsWith("ru") || language.equals("uk") || language.equals("be")) return ru;
        if (language.startsWith("de") || language.startsWith("german")) return de;
        if (language.startsWith("pl") || language.startsWith("polish")) return pl;
        // English is the fallback for any language not matched above.
        return en;
    }
}
