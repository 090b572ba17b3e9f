/*
 * Looks up the launcher's user-facing strings by numeric id and picks one of four language columns
 * for each. Every public method goes through column(), which reads the stored language choice from
 * State once, caches it in a volatile field, and falls back to the system language whenever that
 * choice is empty. t() picks the raw row entry and fmt() fills its placeholders. of() resolves
 * spec values that may carry per-language texts, failure() maps a Failure's code onto a message
 * row, and size() renders byte counts with localised units. reset() clears the cache, so the next
 * lookup reads the stored choice again.
 */
package org.evnerix.port.launcher;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The launcher's texts by number. Each id is a row of TEXTS with four columns: English, Russian
 * (also for Ukrainian and Belarusian), German, Polish; every other language gets English. The
 * language is the stored choice "choices"/"language", and the system's when that is empty.
 */
final class Texts {
    /**
     * Holds only static lookups and shared tables, so it is never instantiated.
     */
    private Texts() {
    }

    /** The language code of each column, for localisable spec values. */
    private static final String[] CODES = { "en", "ru", "de", "pl" };

    /**
     * The stored language choice, read once; null until then. The system language behind an empty
     * choice is read on every call, so a change of locale shows in the next text built.
     */
    private static volatile String chosen;

    /** Text id in the current language. A free id has no row and throws. */
    static String t(Context context, int id) {
        // Picks the row by id and then the column for the current language, so both indices must
        // be valid. An id past the end of TEXTS throws ArrayIndexOutOfBoundsException, and a null
        // row throws NullPointerException on indexing. column() only returns 0 to 3, which matches
        // the four entries of every non-null row. For example, with the stored choice "uk", id 0
        // gives column 1 and so "Играть".
        return TEXTS[id][column(context)];
    }

    /**
     * The default locale also formats the numbers in the arguments. Every language's row for an id
     * must take the same argument types in its placeholders, or String.format throws.
     */
    static String fmt(Context context, int id, Object... args) {
        // Only the pattern is localised: the arguments pass through unchanged, and the number and
        // decimal style follow the system locale even when another language is chosen. Rows that
        // reorder their arguments use positional placeholders. For example, id 174 with ("a.dat",
        // "Data") gives "a.dat was not found in Data." in English, while the Russian row reads
        // %2$s before %1$s. Surplus arguments are ignored, but a missing one throws
        // MissingFormatArgumentException.
        return String.format(Locale.getDefault(), t(context, id), args);
    }

    /**
     * A localisable spec value: null gives "", a JSON object holds one text per language code
     * (English when the current language has none, "" without either), anything else is its text.
     */
    static String of(Context context, Object value) {
        // A missing value produces an empty label instead of failing, so callers can pass an
        // optional spec field straight through.
        if (value == null) {
            return "";
        }
        // Only a JSONObject is treated as a table of languages. Strings, numbers and other values
        // go to the toString() branch below.
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            // The key comes from CODES by column, not from the system or stored language code. So
            // Ukrainian and Belarusian users look up "ru", and a "uk" or "be" key in the object is
            // never read. The null fallback tells an absent key apart from one holding an empty
            // text.
            String own = texts.optString(CODES[column(context)], null);
            // Falls back to English when the current language has no entry. For example,
            // {"en":"Hi","de":"Hallo"} gives "Hallo" in column 2, but "Hi" in column 1 because
            // there is no "ru" key. Without "en" either, the result is "".
            return own != null ? own : texts.optString("en", "");
        }
        // Any other value shows as its own text; for example, an Integer 5 gives "5".
        return value.toString();
    }

    /**
     * Failure codes 1 to 11 have their messages in rows 104 to 114, that is 103 + code; any other
     * code falls to the generic error of row 113 with its detail.
     */
    static String failure(Context context, Failure failure) {
        // Codes 1 to 11 map one-to-one onto rows 104 to 114, so those rows must stay in code
        // order.
        int code = failure.code;
        // For example, code 4 gives row 107, where the detail fills the path placeholder. Code 10
        // gives row 113, the same generic row that out-of-range codes such as 0 or 12 use, so for
        // those the detail is what tells them apart. Rows without a placeholder, such as code 3's
        // row 106, ignore the detail because String.format drops extra arguments.
        return fmt(context, code >= 1 && code <= 11 ? 103 + code : 113, failure.detail);
    }

    /**
     * Renders a byte count with the unit name of the current language column. The number's decimal
     * separator follows the system locale, so a German system shows "1,5 GB" even when English is
     * chosen.
     */
    static String size(Context context, long bytes) {
        // Units are decimal: 1,500,000,000 bytes shows 1.5 GB, 25,000,000 shows 25 MB and
        // 2,340,000 shows 2.3 MB. Below 10 MB one decimal is kept, and a negative size shows 0.0
        // MB.
        int column = column(context);
        // The boundary is inclusive: exactly 1,000,000,000 bytes shows "1.0 GB". Larger sizes stay
        // in gigabytes with one decimal, so 12,340,000,000 bytes shows "12.3 GB".
        if (bytes >= 1000000000) {
            // Dividing by the double 1e9 keeps the fraction that long division would lose. UNITS
            // row 1 holds the gigabyte names.
            return String.format(Locale.getDefault(), "%.1f %s", bytes / 1e9, UNITS[1][column]);
        }
        // The pattern is chosen by the unclamped byte count, and the clamp only affects the
        // printed value. Because the value is rounded to one decimal below 10 MB, 9,960,000 bytes
        // prints "10.0 MB", while 10,000,000 bytes switches to "%.0f" and prints "10 MB". UNITS
        // row 0 holds the megabyte names.
        return String.format(Locale.getDefault(), bytes >= 10_000_000 ? "%.0f %s" : "%.1f %s",
                Math.max(0, bytes) / 1e6, UNITS[0][column]);
    }

    /**
     * Column of a language code: Russian, Ukrainian and Belarusian share 1, German is 2 and Polish
     * is 3; English and every other code get 0.
     */
    static int index(String code) {
        // Matching is exact and case-sensitive, so only bare lowercase codes select a column.
        // "RU", "ru-RU" or null all fall to 0, because equals() on a literal returns false for
        // null.
        return "ru".equals(code) || "uk".equals(code) || "be".equals(code) ? 1
                : "de".equals(code) ? 2 : "pl".equals(code) ? 3 : 0;
    }

    /** Drops the stored choice, so the next text reads the language again. */
    static void reset() {
        // The write is volatile, so any thread's next column() call sees null and reads State
        // again. Without this reset, a language chosen after the first lookup would not show until
        // the process restarts.
        chosen = null;
    }

    /**
     * Maps the current language onto a TEXTS/UNITS column. The stored choice wins when it is
     * non-empty; otherwise the system language decides.
     */
    private static int column(Context context) {
        // The volatile field is read once into a local, so the null check and the later use see
        // the same value even if reset() runs concurrently.
        String code = chosen;
        // Threads that race here may each read State and each store what they read. Every one of
        // them then uses a value taken from State.
        if (code == null) {
            // The empty default keeps code non-null for the isEmpty() check below, and it also
            // marks "no stored choice".
            code = State.get(context, "choices", "language", "");
            // The empty string is cached as well. This saves later calls from rereading State
            // while still letting the system language be consulted on every call.
            chosen = code;
        }
        // An empty choice defers to the system language on every call, so a locale change shows in
        // the next text built. For example, an empty choice on a German system gives column 2, and
        // the stored choice "pl" gives 3 whatever the system says.
        return index(code.isEmpty() ? Locale.getDefault().getLanguage() : code);
    }

    /** Megabytes and gigabytes, in the columns of TEXTS. */
    private static final String[][] UNITS = {
            {"MB", "МБ", "MB", "MB"},
            {"GB", "ГБ", "GB", "GB"},
    };

    /**
     * One row per id, in the column order of index(). The ids are plain row numbers, so a row
     * inserted or removed moves every later text onto another id. A null row is an id no class
     * takes yet.
     */
    static final String[][] TEXTS = {
            // 0
            {"Play", "Играть", "Spielen", "Graj"},
            {"Back to the game", "Вернуться в игру", "Zurück zum Spiel", "Wróć do gry"},
            {"Ready to play", "Готово к игре", "Bereit zum Spielen", "Gotowe do gry"},
            {"Missing: %s", "Не хватает: %s", "Es fehlt: %s", "Brakuje: %s"},
            {"The folder does not exist", "Папки нет", "Der Ordner existiert nicht", "Folder nie istnieje"},
            {"Game files", "Файлы игры", "Spieldateien", "Pliki gry"},
            {"Folder…", "Папка…", "Ordner…", "Folder…"},
            {"ZIP archive…", "ZIP-архив…", "ZIP-Archiv…", "Archiwum ZIP…"},
            {"Copy from a folder…", "Скопировать из папки…", "Aus einem Ordner kopieren…", "Skopiuj z folderu…"},
            {"Unpack a ZIP archive…", "Распаковать ZIP-архив…", "ZIP-Archiv entpacken…", "Rozpakuj archiwum ZIP…"},
            // 10
            {"The files must be in exactly this folder: files chosen elsewhere are copied into it.",
                    "Файлы должны лежать именно в этой папке: выбранные в другом месте копируются сюда.",
                    "Die Dateien müssen genau in diesem Ordner liegen: anderswo gewählte Dateien werden hierher kopiert.",
                    "Pliki muszą być dokładnie w tym folderze: wybrane gdzie indziej zostaną tu skopiowane."},
            {"Looking for the game…", "Ищу игру…", "Das Spiel wird gesucht…", "Szukam gry…"},
            {"Reading the archive…", "Читаю архив…", "Das Archiv wird gelesen…", "Czytam archiwum…"},
            null, // 13: free
            {"Install the game's files?", "Установить файлы игры?", "Spieldateien installieren?", "Zainstalować pliki gry?"},
            null, // 15: free
            {"The destination already holds files: files with the same names are replaced.",
                    "В папке назначения уже есть файлы: файлы с теми же именами будут заменены.",
                    "Im Ziel liegen schon Dateien: Dateien mit gleichem Namen werden ersetzt.",
                    "W miejscu docelowym są już pliki: pliki o tych samych nazwach zostaną zastąpione."},
            {"Copy", "Копировать", "Kopieren", "Kopiuj"},
            {"Move", "Переместить", "Verschieben", "Przenieś"},
            {"Unpack", "Распаковать", "Entpacken", "Rozpakuj"},
            // 20
            null, // 20: free
            {"Use without unpacking", "Использовать без распаковки", "Ohne Entpacken nutzen", "Użyj bez rozpakowania"},
            {"The archive can also be used without unpacking it: only its compressed files (%s) are then kept in the app's storage.",
                    "Архив можно использовать и без распаковки: тогда в памяти приложения хранятся только его сжатые файлы (%s).",
                    "Das Archiv lässt sich auch ohne Entpacken nutzen: dann liegen nur seine gepackten Dateien (%s) im Speicher der App.",
                    "Archiwum można też użyć bez rozpakowania: w pamięci aplikacji zostaną wtedy tylko jego skompresowane pliki (%s)."},
            {"Cancel", "Отмена", "Abbrechen", "Anuluj"},
            {"OK", "OK", "OK", "OK"},
            {"Stop", "Прервать", "Stoppen", "Przerwij"},
            {"Continue", "Продолжить", "Weiter", "Kontynuuj"},
            {"Stop the running task?", "Прервать текущую операцию?", "Laufenden Vorgang stoppen?", "Przerwać bieżące zadanie?"},
            {"Tasks", "Операции", "Vorgänge", "Zadania"},
            {"Done", "Готово", "Fertig", "Gotowe"},
            // 30
            {"The game is in %1$s.\n\nDelete the archive %2$s (%3$s)?",
                    "Игра в папке %1$s.\n\nУдалить архив %2$s (%3$s)?",
                    "Das Spiel liegt in %1$s.\n\nDas Archiv %2$s (%3$s) löschen?",
                    "Gra jest w %1$s.\n\nUsunąć archiwum %2$s (%3$s)?"},
            {"Delete", "Удалить", "Löschen", "Usuń"},
            {"Keep", "Оставить", "Behalten", "Zostaw"},
            {"The last installation was interrupted; what it had left behind is removed",
                    "Прошлая установка прервалась — оставшееся от неё удалено",
                    "Die letzte Installation wurde unterbrochen; was von ihr übrig war, ist gelöscht",
                    "Poprzednia instalacja została przerwana; to, co po niej zostało, usunięto"},
            {"Unpacking the archive", "Распаковка архива", "Das Archiv wird entpackt", "Rozpakowywanie archiwum"},
            {"Copying the game files", "Копирование файлов игры", "Spieldateien werden kopiert", "Kopiowanie plików gry"},
            {"Moving the game files", "Перемещение файлов игры", "Spieldateien werden verschoben", "Przenoszenie plików gry"},
            {"Removing extra files", "Удаление лишних файлов", "Überflüssige Dateien werden entfernt", "Usuwanie zbędnych plików"},
            {"Preparing the archive", "Подготовка архива", "Das Archiv wird vorbereitet", "Przygotowywanie archiwum"},
            {"Processing the textures", "Обработка текстур", "Texturen werden bearbeitet", "Przetwarzanie tekstur"},
            // 40
            {"The game reads its files and keeps its saves in the phone's storage: allow access to files.",
                    "Игра читает свои файлы и хранит сохранения в памяти телефона: разрешите доступ к файлам.",
                    "Das Spiel liest seine Dateien und speichert seine Spielstände im Speicher des Telefons: erlauben Sie den Zugriff auf Dateien.",
                    "Gra czyta swoje pliki i trzyma zapisy w pamięci telefonu: zezwól na dostęp do plików."},
            {"Allow", "Разрешить", "Erlauben", "Zezwól"},
            {"The game needs access to devices on the local network: allow it.",
                    "Игре нужен доступ к устройствам в локальной сети: разрешите его.",
                    "Das Spiel braucht Zugriff auf Geräte im lokalen Netzwerk: erlauben Sie ihn.",
                    "Gra potrzebuje dostępu do urządzeń w sieci lokalnej: zezwól na niego."},
            {"Use this folder", "Выбрать эту папку", "Diesen Ordner verwenden", "Użyj tego folderu"},
            null, // 44: free
            {"Settings of the Files app", "Настройки приложения «Файлы»", "Einstellungen der App „Dateien“", "Ustawienia aplikacji „Pliki”"},
            null, // 46: free
            {"Use the built-in file browser", "Встроенный выбор файлов", "Eingebaute Dateiauswahl verwenden", "Używaj wbudowanego wyboru plików"},
            null, // 48: free
            null, // 49: free
            // 50
            null, // 50: free
            null, // 51: free
            null, // 52: free
            null, // 53: free
            null, // 54: free
            null, // 55: free
            {"Free space: %s", "Свободно: %s", "Freier Platz: %s", "Wolne miejsce: %s"},
            null, // 57: free
            null, // 58: free
            {"Renderer", "Рендерер", "Renderer", "Renderer"},
            // 60
            null, // 60: free
            {"Unavailable", "Недоступно", "Nicht verfügbar", "Niedostępne"},
            {"Graphics: %1$s · Vulkan %2$s", "Видеокарта: %1$s · Vulkan %2$s", "Grafik: %1$s · Vulkan %2$s", "Grafika: %1$s · Vulkan %2$s"},
            // 63 to 66: why a renderer is unavailable or unverified, after 61 or in 69's parentheses
            {"no Vulkan driver on this device", "на этом устройстве нет драйвера Vulkan",
                    "kein Vulkan-Treiber auf diesem Gerät", "brak sterownika Vulkan na tym urządzeniu"},
            {"only on Adreno (Qualcomm) GPUs", "только для GPU Adreno (Qualcomm)",
                    "nur auf Adreno-GPUs (Qualcomm)", "tylko na GPU Adreno (Qualcomm)"},
            {"its driver does not read the game's DXT textures until they are converted",
                    "его драйвер не читает текстуры игры DXT, пока они не сконвертированы",
                    "sein Treiber liest die DXT-Texturen des Spiels erst nach der Konvertierung",
                    "jego sterownik nie czyta tekstur gry DXT, dopóki nie zostaną przekonwertowane"},
            {"not checked on this device yet", "ещё не проверен на этом устройстве",
                    "auf diesem Gerät noch nicht geprüft", "jeszcze nie sprawdzony na tym urządzeniu"},
            null, // 67: free
            null, // 68: free
            {"%1$s cannot be used here (%2$s): the game runs with %3$s.",
                    "%1$s здесь недоступен (%2$s): игра запустится с %3$s.",
                    "%1$s ist hier nicht nutzbar (%2$s): das Spiel läuft mit %3$s.",
                    "%1$s nie może być tu użyty (%2$s): gra uruchomi się z %3$s."},
            // 70
            {"The game stopped unexpectedly with %1$s%2$s. If it happens again, choose %3$s.",
                    "Игра аварийно завершилась с %1$s%2$s. Если это повторится, выберите %3$s.",
                    "Das Spiel wurde mit %1$s unerwartet beendet%2$s. Falls das wieder passiert, wählen Sie %3$s.",
                    "Gra nieoczekiwanie zakończyła się z %1$s%2$s. Jeśli to się powtórzy, wybierz %3$s."},
            {"The choice applies the next time the game starts.", "Выбор применяется при следующем запуске игры.",
                    "Die Wahl gilt beim nächsten Spielstart.", "Wybór zadziała przy następnym uruchomieniu gry."},
            {"Options", "Настройки", "Optionen", "Opcje"},
            {"Skip the opening videos", "Пропускать начальные ролики", "Startvideos überspringen", "Pomijaj filmy początkowe"},
            {"Storage", "Хранилище", "Speicher", "Pamięć"},
            {"Remove extra game files…", "Удалить лишние файлы игры…", "Überflüssige Spieldateien entfernen…", "Usuń zbędne pliki gry…"},
            {"Counting extra files…", "Подсчёт лишних файлов…", "Überflüssige Dateien werden gezählt…", "Liczenie zbędnych plików…"},
            {"No extra files found", "Лишних файлов не найдено", "Keine überflüssigen Dateien gefunden", "Nie znaleziono zbędnych plików"},
            {"Files: %1$d. Reclaimable: %2$s.\nGame data, saves, settings and caches are kept.\n\nRemove these files?",
                    "Файлов: %1$d. Освободится: %2$s.\nДанные игры, сохранения, настройки и кэши сохраняются.\n\nУдалить эти файлы?",
                    "Dateien: %1$d. Frei werdend: %2$s.\nSpieldaten, Spielstände, Einstellungen und Caches bleiben.\n\nDiese Dateien löschen?",
                    "Plików: %1$d. Do odzyskania: %2$s.\nDane gry, zapisy, ustawienia i pamięci podręczne pozostają.\n\nUsunąć te pliki?"},
            {"Freed: %s", "Освобождено: %s", "Freigegeben: %s", "Odzyskano: %s"},
            // 80
            {"About", "О приложении", "Über die App", "O aplikacji"},
            {"Version %s", "Версия %s", "Version %s", "Wersja %s"},
            {"Source code", "Исходный код", "Quellcode", "Kod źródłowy"},
            {"Releases", "Выпуски", "Versionen", "Wydania"},
            {"Licences", "Лицензии", "Lizenzen", "Licencje"},
            {"Language", "Язык", "Sprache", "Język"},
            {"System language", "Язык системы", "Systemsprache", "Język systemu"},
            {"Check for updates", "Проверить обновления", "Nach Updates suchen", "Sprawdź aktualizacje"},
            {"Checking…", "Проверка…", "Wird geprüft…", "Sprawdzanie…"},
            {"This is the newest version", "Это последняя версия", "Das ist die neueste Version", "To najnowsza wersja"},
            // 90
            {"Version %1$s is available (installed: %2$s)", "Доступна версия %1$s (установлена %2$s)",
                    "Version %1$s ist verfügbar (installiert: %2$s)", "Dostępna jest wersja %1$s (zainstalowana: %2$s)"},
            {"Download", "Скачать", "Herunterladen", "Pobierz"},
            {"What's new", "Что нового", "Neuerungen", "Co nowego"},
            {"Skip this version", "Пропустить эту версию", "Diese Version überspringen", "Pomiń tę wersję"},
            {"The update check failed: %s", "Не удалось проверить обновления: %s",
                    "Die Update-Prüfung ist fehlgeschlagen: %s", "Nie udało się sprawdzić aktualizacji: %s"},
            {"This build is signed with another key: it may not install over this one.",
                    "Эта сборка подписана другим ключом: она может не установиться поверх этой.",
                    "Dieser Build ist mit einem anderen Schlüssel signiert: er lässt sich womöglich nicht über diesen installieren.",
                    "Ta wersja jest podpisana innym kluczem: może się nie zainstalować na tej."},
            {"Check for updates automatically", "Проверять обновления автоматически",
                    "Automatisch nach Updates suchen", "Sprawdzaj aktualizacje automatycznie"},
            null, // 97: free
            {"Textures", "Текстуры", "Texturen", "Tekstury"},
            {"The graphics chip does not read the game's DXT textures: they are unpacked while loading, taking 4–8 times the memory and slowing the picture. Convert them once into a format it reads itself.",
                    "Видеокарта не читает текстуры игры в формате DXT: при загрузке их приходится распаковывать — в 4–8 раз больше памяти и медленнее картинка. Сконвертируйте их один раз в формат, который видеокарта читает сама.",
                    "Die Grafik liest die DXT-Texturen des Spiels nicht: sie werden beim Laden entpackt, brauchen 4–8-mal so viel Speicher und bremsen das Bild. Konvertieren Sie sie einmal in ein Format, das sie selbst liest.",
                    "Karta graficzna nie czyta tekstur gry w formacie DXT: przy wczytywaniu trzeba je rozpakowywać — 4–8 razy więcej pamięci i wolniejszy obraz. Przekonwertuj je raz do formatu, który karta czyta sama."},
            // 100
            {"Convert to %s", "Конвертировать в %s", "In %s konvertieren", "Konwertuj do %s"},
            {"Delete the converted textures", "Удалить сконвертированные текстуры", "Konvertierte Texturen löschen", "Usuń przekonwertowane tekstury"},
            {"Converted to %1$s (%2$s)", "Сконвертированы в %1$s (%2$s)", "In %1$s konvertiert (%2$s)", "Przekonwertowane do %1$s (%2$s)"},
            {"Textures: %1$d (%2$s)", "Текстур: %1$d (%2$s)", "Texturen: %1$d (%2$s)", "Tekstur: %1$d (%2$s)"},
            // 104 to 114: the messages of failure codes 1 to 11
            {"This is not a ZIP archive, or it is damaged.", "Это не ZIP-архив, или он повреждён.",
                    "Das ist kein ZIP-Archiv, oder es ist beschädigt.", "To nie jest archiwum ZIP albo jest uszkodzone."},
            {"The archive is split into parts: join them into one ZIP.", "Архив разбит на части: соберите его в один ZIP.",
                    "Das Archiv ist in Teile geteilt: fügen Sie es zu einem ZIP zusammen.",
                    "Archiwum jest podzielone na części: połącz je w jeden ZIP."},
            {"The archive holds none of the game's files.", "В архиве нет файлов игры.",
                    "Das Archiv enthält keine Dateien des Spiels.", "Archiwum nie zawiera plików gry."},
            {"The archive has a path that leads out of its folder: %s", "В архиве есть путь, ведущий за пределы его папки: %s",
                    "Das Archiv enthält einen Pfad, der aus seinem Ordner führt: %s",
                    "Archiwum zawiera ścieżkę prowadzącą poza jego folder: %s"},
            {"The archive is packed with %s; a ZIP packed with Deflate, Deflate64 or not packed is needed.",
                    "Архив сжат методом %s; нужен ZIP со сжатием Deflate, Deflate64 или без сжатия.",
                    "Das Archiv ist mit %s gepackt; nötig ist ein ZIP mit Deflate, Deflate64 oder ohne Packen.",
                    "Archiwum jest spakowane metodą %s; potrzebny jest ZIP z Deflate, Deflate64 lub bez kompresji."},
            {"The archive is encrypted.", "Архив зашифрован.", "Das Archiv ist verschlüsselt.", "Archiwum jest zaszyfrowane."},
            // 110
            {"%s came out of the archive damaged (CRC): the archive is damaged.",
                    "%s распаковался с ошибкой (CRC): архив повреждён.",
                    "%s kam beschädigt aus dem Archiv (CRC): das Archiv ist beschädigt.",
                    "%s rozpakował się z błędem (CRC): archiwum jest uszkodzone."},
            {"The storage ran out of space.", "В хранилище кончилось место.", "Der Speicher ist voll.", "Zabrakło miejsca w pamięci."},
            {"The app cannot write into %s: choose a folder in the phone's internal storage.",
                    "Приложение не может писать в %s: выберите папку во внутренней памяти телефона.",
                    "Die App kann nicht in %s schreiben: wählen Sie einen Ordner im internen Speicher des Telefons.",
                    "Aplikacja nie może zapisywać w %s: wybierz folder w pamięci wewnętrznej telefonu."},
            {"Error: %s", "Ошибка: %s", "Fehler: %s", "Błąd: %s"},
            {"Stopped", "Прервано", "Gestoppt", "Przerwano"},
            {"This archive cannot be read from where it is: copy it to the phone's storage and choose it there.",
                    "Этот архив нельзя прочитать оттуда, где он лежит: скопируйте его в память телефона и выберите там.",
                    "Dieses Archiv lässt sich dort, wo es liegt, nicht lesen: kopieren Sie es in den Speicher des Telefons und wählen Sie es dort.",
                    "Tego archiwum nie da się odczytać z miejsca, w którym jest: skopiuj je do pamięci telefonu i wybierz tam."},
            null, // 116: free
            null, // 117: free
            {"This is not a folder on the phone's storage (a cloud?): choose a folder on the phone.",
                    "Это не папка в памяти телефона (облако?): выберите папку на телефоне.",
                    "Das ist kein Ordner im Speicher des Telefons (eine Cloud?): wählen Sie einen Ordner auf dem Telefon.",
                    "To nie jest folder w pamięci telefonu (chmura?): wybierz folder na telefonie."},
            {"The system file picker is unavailable. Enable the Files app in Android settings and try again.",
                    "Системный выбор файлов недоступен. Включите приложение «Файлы» в настройках Android и попробуйте снова.",
                    "Die System-Dateiauswahl ist nicht verfügbar. Aktivieren Sie die App „Dateien“ in den Android-Einstellungen und versuchen Sie es erneut.",
                    "Systemowy wybór plików jest niedostępny. Włącz aplikację „Pliki” w ustawieniach Androida i spróbuj ponownie."},
            // 120
            null, // 120: free
            null, // 121: free
            {" (last exit: %s)", " (последний выход: %s)", " (letztes Ende: %s)", " (ostatnie wyjście: %s)"},
            null, // 123: free
            {"commit %s", "коммит %s", "Commit %s", "commit %s"},
            {"The app shows the progress of long tasks in a notification, so you can leave it meanwhile: allow notifications.",
                    "Приложение показывает ход долгих операций в уведомлении, так что его можно свернуть: разрешите уведомления.",
                    "Die App zeigt den Fortschritt langer Vorgänge in einer Benachrichtigung, sodass Sie sie währenddessen verlassen können: erlauben Sie Benachrichtigungen.",
                    "Aplikacja pokazuje postęp długich zadań w powiadomieniu, więc można ją w tym czasie zostawić: zezwól na powiadomienia."},
            {"There are no textures to convert.", "Нет текстур для конвертации.",
                    "Es gibt keine Texturen zu konvertieren.", "Brak tekstur do konwersji."},
            {"Not in this build of the app", "Нет в этой сборке приложения", "Nicht in diesem Build der App", "Nie ma w tej wersji aplikacji"},
            {"Another folder…", "Другая папка…", "Anderer Ordner…", "Inny folder…"},
            null, // 129: free
            // 130
            {"The system Files app is disabled: the built-in file browser is used instead.",
                    "Системное приложение «Файлы» отключено: вместо него используется встроенный выбор файлов.",
                    "Die System-App „Dateien“ ist deaktiviert: stattdessen wird die eingebaute Dateiauswahl verwendet.",
                    "Systemowa aplikacja „Pliki” jest wyłączona: zamiast niej używany jest wbudowany wybór plików."},
            {"This device has no system file picker: the built-in file browser is used.",
                    "На этом устройстве нет системного выбора файлов: используется встроенный.",
                    "Dieses Gerät hat keine System-Dateiauswahl: die eingebaute wird verwendet.",
                    "To urządzenie nie ma systemowego wyboru plików: używany jest wbudowany."},
            null, // 132: free
            {"Waiting for access to files", "Ожидается доступ к файлам", "Warten auf Zugriff auf Dateien", "Oczekiwanie na dostęp do plików"},
            {"The last start was refused: %s", "Последний запуск отклонён: %s",
                    "Der letzte Start wurde abgelehnt: %s", "Ostatnie uruchomienie zostało odrzucone: %s"},
            {"The game stopped unexpectedly%s.", "Игра аварийно завершилась%s.",
                    "Das Spiel wurde unerwartet beendet%s.", "Gra nieoczekiwanie się zakończyła%s."},
            {"Local network", "Локальная сеть", "Lokales Netzwerk", "Sieć lokalna"},
            {"The game looks for other devices on the local network. Android asks next whether it may.",
                    "Игра ищет другие устройства в локальной сети. Сейчас Android спросит, можно ли ей это.",
                    "Das Spiel sucht andere Geräte im lokalen Netzwerk. Android fragt gleich, ob es das darf.",
                    "Gra szuka innych urządzeń w sieci lokalnej. Android zaraz zapyta, czy może."},
            {"Not now", "Не сейчас", "Nicht jetzt", "Nie teraz"},
            {"Notifications", "Уведомления", "Benachrichtigungen", "Powiadomienia"},
            // 140
            null, // 140: free
            {"Checking the graphics…", "Проверка видеокарты…", "Die Grafik wird geprüft…", "Sprawdzanie grafiki…"},
            null, // 142: free
            null, // 143: free
            null, // 144: free
            null, // 145: free
            null, // 146: free
            null, // 147: free
            null, // 148: free
            null, // 149: free
            // 150
            {"the archive holds no driver library (.so)", "в архиве нет библиотеки драйвера (.so)",
                    "das Archiv enthält keine Treiberbibliothek (.so)", "archiwum nie zawiera biblioteki sterownika (.so)"},
            {"%1$s has not been checked on this device; if the game misbehaves, choose %2$s.",
                    "%1$s не проверен на этом устройстве; если игра работает плохо, выберите %2$s.",
                    "%1$s ist auf diesem Gerät nicht geprüft; falls das Spiel Probleme macht, wählen Sie %2$s.",
                    "%1$s nie został sprawdzony na tym urządzeniu; jeśli gra działa źle, wybierz %2$s."},
            {"Remove the originals (%s)", "Удалить оригиналы (%s)", "Originale entfernen (%s)", "Usuń oryginały (%s)"},
            {"Remove the original textures (%s)? Only the converted copy stays, and the conversion can no longer be undone.",
                    "Удалить оригинальные текстуры (%s)? Останется только сконвертированная копия, и отменить конвертацию будет нельзя.",
                    "Die Originaltexturen (%s) löschen? Nur die konvertierte Kopie bleibt, und die Konvertierung lässt sich nicht mehr rückgängig machen.",
                    "Usunąć oryginalne tekstury (%s)? Zostanie tylko przekonwertowana kopia, a konwersji nie da się już cofnąć."},
            {"The original textures are removed.", "Оригинальные текстуры удалены.",
                    "Die Originaltexturen sind entfernt.", "Oryginalne tekstury usunięto."},
            {"Turnip driver: %s", "Драйвер Turnip: %s", "Turnip-Treiber: %s", "Sterownik Turnip: %s"},
            {"built in", "встроенный", "eingebaut", "wbudowany"},
            {"Choose a driver ZIP…", "Выбрать ZIP с драйвером…", "Treiber-ZIP wählen…", "Wybierz ZIP ze sterownikiem…"},
            {"Use the built-in one", "Вернуть встроенный", "Eingebauten nutzen", "Użyj wbudowanego"},
            {"Installing the driver…", "Установка драйвера…", "Der Treiber wird installiert…", "Instalowanie sterownika…"},
            // 160
            {"A newer Turnip driver from a ZIP archive can help on some Adreno GPUs.",
                    "Более новый драйвер Turnip из ZIP-архива может помочь на некоторых GPU Adreno.",
                    "Ein neuerer Turnip-Treiber aus einem ZIP-Archiv kann auf manchen Adreno-GPUs helfen.",
                    "Nowszy sterownik Turnip z archiwum ZIP może pomóc na niektórych GPU Adreno."},
            {"The driver could not be installed: %s", "Не удалось установить драйвер: %s",
                    "Der Treiber konnte nicht installiert werden: %s", "Nie udało się zainstalować sterownika: %s"},
            {"Full support", "Полная поддержка", "Volle Unterstützung", "Pełna obsługa"},
            {"Conversion recommended", "Рекомендуется конвертация", "Konvertierung empfohlen", "Zalecana konwersja"},
            {"Not checked", "Не проверено", "Nicht geprüft", "Nie sprawdzono"},
            {"Original textures", "Оригинальные текстуры", "Originaltexturen", "Oryginalne tekstury"},
            {"Converted to %s", "Конвертировано в %s", "In %s konvertiert", "Przekonwertowano do %s"},
            {"Texture check failed", "Не удалось проверить текстуры", "Texturprüfung fehlgeschlagen", "Nie udało się sprawdzić tekstur"},
            {"Copy diagnostic report", "Скопировать отчёт диагностики", "Diagnosebericht kopieren", "Kopiuj raport diagnostyczny"},
            {"Diagnostic report copied", "Отчёт диагностики скопирован", "Diagnosebericht kopiert", "Raport diagnostyczny skopiowany"},
            // 170
            {"Could not copy the report", "Не удалось скопировать отчёт", "Bericht konnte nicht kopiert werden", "Nie udało się skopiować raportu"},
            {"Check again", "Проверить снова", "Erneut prüfen", "Sprawdź ponownie"},
            {"Choose a ZIP archive…", "Выбрать ZIP-архив…", "ZIP-Archiv wählen…", "Wybierz archiwum ZIP…"},
            null, // 173: free
            {"%1$s was not found in %2$s.", "В %2$s не найдено: %1$s.", "%1$s wurde in %2$s nicht gefunden.", "W %2$s nie znaleziono: %1$s."},
            {"Install from the GOG installer…", "Установить из установщика GOG…",
                    "Aus dem GOG-Installer installieren…", "Zainstaluj z instalatora GOG…"},
            {"Choose the installer file (setup_….exe) in the phone's storage, e.g. in Download.",
                    "Выберите файл установщика (setup_….exe) в памяти телефона, например в Download.",
                    "Wählen Sie die Installer-Datei (setup_….exe) im Speicher des Telefons, z. B. in Download.",
                    "Wybierz plik instalatora (setup_….exe) w pamięci telefonu, np. w Download."},
            null, // 177: free
            {"Reading the installer…", "Читаю установщик…", "Der Installer wird gelesen…", "Czytam instalator…"},
            null, // 179: free
            // 180
            {"This installer holds none of the games of this app.", "Этот установщик не содержит ни одной из игр этого приложения.",
                    "Dieser Installer enthält keines der Spiele dieser App.", "Ten instalator nie zawiera żadnej z gier tej aplikacji."},
            {"Which game?", "Какая игра?", "Welches Spiel?", "Która gra?"},
            {"The game's files are unpacked from the installer into this folder; the installer stays as it is.",
                    "Файлы игры будут распакованы из установщика в эту папку; сам установщик не меняется.",
                    "Die Spieldateien werden aus dem Installer in diesen Ordner entpackt; der Installer bleibt unverändert.",
                    "Pliki gry zostaną rozpakowane z instalatora do tego folderu; sam instalator pozostaje bez zmian."},
            null, // 183: free
            {"a choice between the folders", "выбор между папками", "eine Wahl zwischen den Ordnern", "wybór między folderami"},
            {"Choose the game's files below, under Game files.", "Выберите файлы игры ниже, в разделе «Файлы игры».",
                    "Wählen Sie die Spieldateien unten unter „Spieldateien“.", "Wybierz pliki gry poniżej, w sekcji „Pliki gry”."},
    };
}
