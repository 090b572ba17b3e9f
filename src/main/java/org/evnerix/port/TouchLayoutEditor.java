/*
 * Shows a full-screen overlay where the user drags and resizes on-screen touch buttons and the
 * movement and look zones, one group at a time, and returns the result through a callback. The
 * constructor keeps an untouched copy of the initial layout for Reset and edits a second copy with
 * the manual layout overlaid. Touch events choose an entry through hit, then move it with one
 * finger or resize it with a second finger, and every change goes through put. updateSizes keeps
 * the sliders in step with the selected entry, and placeTools moves the tool panel so it does not
 * cover the selected button. Save returns an empty layout after an unedited Reset and a copy of
 * the edits otherwise, while Cancel returns null.
 */
package org.evnerix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Entry positions are stored as fractions of this view's width and height, with x and y marking
 * the centre, so every pixel value is derived from getWidth and getHeight at the moment it is
 * needed.
 */
final class TouchLayoutEditor extends FrameLayout {
    /**
     * Receives null on Cancel, a new empty TouchLayout when Save follows a Reset with no later
     * edit, and otherwise a copy of the working layout.
     */
    interface Done { void finish(TouchLayout result); }

    /**
     * Bounds for a button's diameter in dp, shared by the size slider and the two-finger resize.
     */
    private static final float MIN_DP = 36f;
    private static final float MAX_DP = 128f;
    private static final int[] ICONS = {Icons.MENU, Icons.BODY, Icons.JOURNAL, Icons.MAP, Icons.JUMP,
            Icons.SKIP, Icons.USE, Icons.PAINT, Icons.LOCATE, Icons.SLOW, Icons.FAST};

    /**
     * Maps an editor index to a layout id, with button ids first and the movement and look zone
     * ids in the two extra slots that the constructor fills.
     */
    private final String[] ids = new String[TouchLayout.BUTTONS.length + 2];
    /**
     * Indexed by editor index like ids, so the last two labels belong to the two zones.
     */
    private final String[] names = {
        text("Menu", "Меню", "Menü", "Menu"),
        text("Body", "Сердца", "Herzen", "Serca"),
        text("Journal", "Журнал", "Tagebuch", "Dziennik"),
        text("Map", "Карта", "Karte", "Mapa"),
        text("Jump", "Прыжок", "Springen", "Skok"),
        text("Skip", "Пропуск", "Überspringen", "Pomiń"),
        text("Use", "Действие", "Benutzen", "Użyj"),
        text("Brush", "Кисть", "Pinsel", "Pędzel"),
        text("Find hero", "Найти героя", "Held finden", "Znajdź bohatera"),
        text("Slow time", "Замедлить время", "Zeit verlangsamen", "Spowolnij czas"),
        text("Fast time", "Ускорить время", "Zeit beschleunigen", "Przyspiesz czas"),
        text("Movement zone", "Зона движения", "Bewegungszone", "Strefa ruchu"),
        text("Look zone", "Зона обзора", "Blickzone", "Strefa widoku")
    };
    private final String[] contextNames = {
        text("Chamber", "Локация", "Ort", "Lokacja"),
        text("Map", "Карта", "Karte", "Mapa"),
        text("Film", "Ролик", "Film", "Film")
    };
    /**
     * Each row lists the editor indices drawn and hit-tested on one tab, and contextNames supplies
     * the tab label for each row.
     */
    private static final int[][] CONTEXTS = {
        {TouchLayout.BUTTONS.length, TouchLayout.BUTTONS.length + 1, 0, 1, 3, 4, 6, 7},
        {0, 1, 7, 8, 9, 10},
        {5}
    };
    /**
     * The zones sit just past the buttons, so zone() is true only for MOVE and LOOK.
     */
    private static final int MOVE = TouchLayout.BUTTONS.length;
    private static final int LOOK = MOVE + 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TouchLayout defaults;
    private final Done done;
    private final Runnable help;
    private final LinearLayout tools;
    private final LinearLayout tabs;
    private final TextView hint;
    private final LinearLayout sizes;
    private final TextView widthLabel;
    private final TextView heightLabel;
    private final SeekBar width;
    private final SeekBar height;
    private final TextView[] tabViews = new TextView[CONTEXTS.length];
    private final float opacity;
    private TouchLayout working;
    private int leftInset;
    private int rightInset;
    /**
     * Set by Reset and cleared by any put, and it decides what Save hands back.
     */
    private boolean resetLayout;
    private int context;
    /**
     * Editor index of the selected entry, or -1 when nothing is selected.
     */
    private int selected = -1;
    /**
     * Pointer ids of the dragging finger and the resizing finger, each -1 when that finger is
     * absent.
     */
    private int pointer = -1;
    private int second = -1;
    private int toolsPlace;
    /**
     * Finger spans and entry size captured when the second finger lands. Each resize scales from
     * these values rather than from the previous move, so rounding errors do not build up.
     */
    private float pinchSpanX;
    private float pinchSpanY;
    private float pinchWidth;
    private float pinchHeight;
    /**
     * Pixel offset from the finger to the entry's centre, so a drag keeps the touched point under
     * the finger instead of snapping the centre to it.
     */
    private float grabX;
    private float grabY;
    /**
     * True while updateSizes sets slider progress, so the slider listener ignores those changes.
     */
    private boolean updating;
    private boolean moving;

    TouchLayoutEditor(Context context, TouchLayout initial, TouchLayout manual, int leftEdge,
            int rightEdge, float backgroundOpacity, Done finish, Runnable helpAction) {
        super(context);
        // Kept separate from working so that Reset returns to the initial layout without the
        // manual overlay.
        defaults = initial.copy();
        done = finish;
        help = helpAction;
        // Floors the drawing opacity at .45 so button outlines stay visible even with a fainter
        // background setting.
        opacity = Math.max(.45f, backgroundOpacity);
        working = initial.copy();
        working.overlay(manual);
        leftInset = leftEdge;
        rightInset = rightEdge;
        System.arraycopy(TouchLayout.BUTTONS, 0, ids, 0, TouchLayout.BUTTONS.length);
        ids[MOVE] = TouchLayout.MOVE;
        ids[LOOK] = TouchLayout.LOOK;
        // FrameLayout skips onDraw unless told otherwise, and onDraw paints every button and zone.
        setWillNotDraw(false);
        setClickable(true);

        tools = new LinearLayout(context);
        tools.setOrientation(LinearLayout.VERTICAL);
        tools.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.argb(232, 18, 18, 26));
        panel.setCornerRadius(dp(16));
        panel.setStroke(dp(1), Color.argb(110, 255, 255, 255));
        tools.setBackground(panel);
        tools.setClickable(true);

        tabs = new LinearLayout(context);
        tabs.setGravity(Gravity.CENTER);
        for (int i = 0; i < CONTEXTS.length; i++) {
            final int index = i;
            TextView tab = pill(contextNames[index]);
            tab.setOnClickListener(v -> showContext(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            tabs.addView(tab, lp);
            tabViews[index] = tab;
        }
        tools.addView(tabs);

        hint = label(text("Drag a button. Two fingers or the slider size it.",
            "Перетащите кнопку. Размер — двумя пальцами или ползунком.",
            "Taste ziehen. Größe mit zwei Fingern oder dem Regler.",
            "Przeciągnij przycisk. Rozmiar dwoma palcami lub suwakiem."));
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(6), 0, dp(2));
        tools.addView(hint);

        sizes = new LinearLayout(context);
        sizes.setOrientation(LinearLayout.VERTICAL);
        widthLabel = label("");
        heightLabel = label("");
        width = seek(sizes, widthLabel, true);
        height = seek(sizes, heightLabel, false);
        tools.addView(sizes);

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(4), 0, 0);
        // Selection is kept, so updateSizes refreshes the sliders from the restored defaults.
        actions.addView(action(Icons.RESET, text("Reset", "Сброс", "Zurücksetzen", "Resetuj"), () -> {
            working = defaults.copy();
            resetLayout = true;
            updateSizes();
            invalidate();
        }));
        actions.addView(action(Icons.HELP, text("Help", "Справка", "Hilfe", "Pomoc"), help));
        actions.addView(action(Icons.CLOSE, text("Cancel", "Отмена", "Abbrechen", "Anuluj"),
            () -> done.finish(null)));
        // When Reset was the last change, Save returns an empty layout rather than the defaults
        // copy. Any later put clears the flag, so those edits are saved as a copy of working.
        actions.addView(action(Icons.CHECK, text("Save", "Сохранить", "Speichern", "Zapisz"),
            () -> done.finish(resetLayout ? new TouchLayout() : working.copy())));
        tools.addView(actions);
        addView(tools, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The panel can only be placed once sizes are known, so each layout change posts a new
        // placement.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> post(this::placeTools));
        // Starts on the first tab with nothing selected, which shows the hint instead of the
        // sliders.
        showContext(0);
    }

    /**
     * Returns early when the insets are unchanged. Otherwise the insets become the panel's side
     * margins and the hatched bands in onDraw.
     */
    void setInsets(int left, int right) {
        if (left == leftInset && right == rightInset) return;
        leftInset = left;
        rightInset = right;
        placeTools();
        invalidate();
    }

    static String title() {
        return text("Touch layout", "Расположение кнопок", "Touch-Anordnung", "Układ przycisków");
    }

    /**
     * Chooses by the setting's language code: ru, uk and be get Russian, de German, pl Polish, and
     * any other code English.
     */
    private static String text(String en, String ru, String de, String pl) {
        String language = Settings.language();
        if ("ru".equals(language) || "uk".equals(language) || "be".equals(language)) return ru;
        return "de".equals(language) ? de : "pl".equals(language) ? pl : en;
    }

    /**
     * Rounds to whole pixels. For example, 36 dp at density 2.75 gives 99 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean zone(int id) {
        return id >= TouchLayout.BUTTONS.length;
    }

    private TextView label(String value) {
        TextView result = new TextView(getContext());
        result.setTextColor(Color.WHITE);
        result.setText(value);
        result.setTextSize(13);
        return result;
    }

    private TextView pill(String value) {
        TextView result = label(value);
        result.setTextSize(14);
        result.setGravity(Gravity.CENTER);
        result.setPadding(dp(8), 0, dp(8), 0);
        return result;
    }

    /**
     * Runs the action on release, when the button reports pressed as false, not on press.
     */
    private View action(int icon, String description, Runnable run) {
        IconButton button = new IconButton(getContext(), icon, (view, pressed) -> {
            if (!pressed) run.run();
        });
        button.setOpacity(.9f);
        button.setContentDescription(description);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.setMargins(dp(8), 0, dp(8), 0);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Progress runs from 0 to 100. For a zone it maps to a .1 to 1 fraction of the view, so 50
     * gives .55. For a button it maps to a 36 to 128 dp diameter, so 50 gives 82 dp.
     */
    private SeekBar seek(LinearLayout row, TextView textView, boolean horizontal) {
        row.addView(textView);
        SeekBar result = new SeekBar(getContext());
        result.setMax(100);
        result.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int value, boolean fromUser) {
                // Ignores programmatic changes, the case where nothing is selected, and calls made
                // before layout, when getHeight would be zero and would be divided by.
                if (updating || !fromUser || selected < 0 || getHeight() <= 0) return;
                TouchLayout.Rect r = working.get(ids[selected]);
                float targetWidth = r.width;
                float targetHeight = r.height;
                if (zone(selected)) {
                    if (horizontal) targetWidth = .1f + .9f * value / 100f;
                    else targetHeight = .1f + .9f * value / 100f;
                } else {
                    // The diameter in pixels is turned into separate width and height fractions,
                    // so the circle keeps one pixel size on both axes, and each fraction is capped
                    // at 1.
                    float size = dp(MIN_DP + (MAX_DP - MIN_DP) * value / 100f);
                    targetWidth = Math.min(1f, size / getWidth());
                    targetHeight = Math.min(1f, size / getHeight());
                }
                put(selected, r.x, r.y, targetWidth, targetHeight);
                updateSizes();
                invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
        row.addView(result, new LinearLayout.LayoutParams(dp(300), dp(40)));
        return result;
    }

    /**
     * Changing tabs clears the selection, which hides the sliders, and repaints the tab
     * backgrounds so only the chosen one is highlighted.
     */
    private void showContext(int index) {
        context = index;
        selected = -1;
        for (int i = 0; i < tabViews.length; i++) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(10));
            background.setColor(i == index ? Color.rgb(170, 125, 20) : Color.argb(255, 46, 46, 58));
            tabViews[i].setBackground(background);
        }
        updateSizes();
        placeTools();
        invalidate();
    }

    /**
     * Converts the editor index to the layout id, and any edit cancels a pending Reset for Save.
     */
    private void put(int id, float x, float y, float w, float h) {
        resetLayout = false;
        working.put(ids[id], x, y, w, h);
    }

    /**
     * Sliders show only when an entry is selected, the layout holds a rect for it and the view has
     * been laid out. In every other case the hint shows instead.
     */
    private void updateSizes() {
        boolean visible = selected >= 0 && working.get(ids[selected]) != null && getHeight() > 0;
        sizes.setVisibility(visible ? View.VISIBLE : View.GONE);
        hint.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (!visible) return;
        TouchLayout.Rect r = working.get(ids[selected]);
        updating = true;
        if (zone(selected)) {
            // Inverts the slider mapping, so a width fraction of .55 gives (.55 - .1) / .9 * 100 =
            // 50.
            width.setProgress(Math.round((r.width - .1f) / .9f * 100f));
            height.setProgress(Math.round((r.height - .1f) / .9f * 100f));
            widthLabel.setText(names[selected] + " · " + text("width", "ширина", "Breite", "szerokość")
                + " " + Math.round(r.width * 100) + "%");
            heightLabel.setText(text("Height", "Высота", "Höhe", "Wysokość") + " "
                + Math.round(r.height * 100) + "%");
        } else {
            // Converts the drawn diameter back to dp, so 82 dp gives progress (82 - 36) / 92 * 100
            // = 50. Buttons have a single size, so the height slider is hidden for them below.
            float size = diameter(r) / getResources().getDisplayMetrics().density;
            width.setProgress(Math.round((size - MIN_DP) / (MAX_DP - MIN_DP) * 100f));
            widthLabel.setText(names[selected] + " · " + text("size", "размер", "Größe", "rozmiar")
                + " " + Math.round(size) + " dp");
        }
        width.setContentDescription(widthLabel.getText());
        height.setContentDescription(heightLabel.getText());
        height.setVisibility(zone(selected) ? View.VISIBLE : View.GONE);
        heightLabel.setVisibility(zone(selected) ? View.VISIBLE : View.GONE);
        updating = false;
        // Slider visibility changes the panel's height, so placement waits for the next layout
        // pass.
        post(this::placeTools);
    }

    /**
     * Takes the smaller of the two pixel extents, raises it to at least MIN_DP and caps it at the
     * view's shorter side. On a 2000x1000 view at density 2, width .05 and height .12 give
     * min(100, 120) = 100 px, which is above 72 and below 1000, so the result is 100.
     */
    private float diameter(TouchLayout.Rect r) {
        float raw = Math.min(r.width * getWidth(), r.height * getHeight());
        return Math.min(Math.min(getWidth(), getHeight()), Math.max(dp(MIN_DP), raw));
    }

    /**
     * Returns null when the layout has no entry for the id. Zones use their own width and height,
     * and buttons use a square as wide as their diameter.
     */
    private RectF box(int id) {
        TouchLayout.Rect r = working.get(ids[id]);
        if (r == null) return null;
        float cx = r.x * getWidth();
        float cy = r.y * getHeight();
        float w;
        float h;
        if (zone(id)) {
            w = r.width * getWidth();
            h = r.height * getHeight();
        } else {
            w = h = diameter(r);
        }
        return new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    private void placeTools() {
        // If the view is laid out but the panel is not yet measured, placement is retried on a
        // later frame. If the view itself has no size, the layout listener triggers it later.
        if (getHeight() <= 0 || tools.getHeight() <= 0) {
            if (getHeight() > 0) post(this::placeTools);
            return;
        }
        // The three lanes are the vertical centre, 8 dp from the top and 8 dp from the bottom.
        int[] lanes = new int[3];
        lanes[0] = (getHeight() - tools.getHeight()) / 2;
        lanes[1] = dp(8);
        lanes[2] = getHeight() - tools.getHeight() - dp(8);
        RectF pressed = selected >= 0 ? box(selected) : null;
        int place = 0;
        // With no selection, or with a zone selected, the panel stays in the centre lane.
        if (pressed != null && !zone(selected)) {
            // First lane clear of the selected button; if none, the side away from it
            place = -1;
            for (int i = 0; i < 3 && place < 0; i++) {
                // A lane is clear when the button lies more than 6 dp above or below the space the
                // panel would occupy there.
                if (pressed.bottom < lanes[i] - dp(6)
                        || pressed.top > lanes[i] + tools.getHeight() + dp(6)) {
                    place = i;
                }
            }
            // If no lane is clear, a button in the upper half sends the panel to the bottom lane,
            // and one in the lower half sends it to the top lane.
            if (place < 0) place = pressed.centerY() < getHeight() / 2f ? 2 : 1;
        }
        toolsPlace = place;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tools.getLayoutParams();
        // Both side margins use the larger inset, so the panel stays centred while avoiding both
        // bands.
        int margin = Math.max(leftInset, rightInset);
        // Skipping the unchanged case matters because setLayoutParams triggers a layout, which
        // fires the layout listener and posts this method again.
        if (lp.topMargin == lanes[place] && lp.leftMargin == margin && lp.rightMargin == margin) return;
        lp.topMargin = lanes[place];
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        tools.setLayoutParams(lp);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
        // Each nonzero inset gets a tinted band with diagonal hatch lines spaced 14 dp apart.
        for (int i = 0; i < 2; i++) {
            int inset = i == 0 ? leftInset : rightInset;
            if (inset <= 0) continue;
            float left = i == 0 ? 0 : w - inset;
            float right = i == 0 ? inset : w;
            paint.setColor(Color.argb(60, 255, 205, 50));
            canvas.drawRect(left, 0, right, h, paint);
            paint.setColor(Color.argb(90, 255, 205, 50));
            paint.setStrokeWidth(dp(1));
            // Each line drops by the band width from left to right. Starting at -inset lets the
            // first lines reach the band's top corner.
            for (float x = -inset; x < h; x += dp(14))
                canvas.drawLine(left, x + inset, right, x, paint);
        }
        // Zones are drawn first so buttons sit on top of them, and the selected button is drawn
        // last so it is not hidden under overlapping ones.
        int[] ids = CONTEXTS[context];
        for (int id : ids) if (zone(id)) drawZone(canvas, id);
        for (int id : ids) if (!zone(id) && id != selected) drawButton(canvas, id);
        if (selected >= 0 && !zone(selected)) drawButton(canvas, selected);
    }

    private void drawZone(Canvas canvas, int id) {
        RectF r = box(id);
        if (r == null) return;
        boolean selected = id == this.selected;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? Color.argb(55, 255, 205, 50) : Color.argb(28, 150, 170, 210));
        canvas.drawRoundRect(r, dp(14), dp(14), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(selected ? dp(3) : dp(1.5f));
        paint.setPathEffect(new DashPathEffect(new float[] {dp(10), dp(7)}, 0));
        paint.setColor(selected ? Color.rgb(255, 205, 50) : Color.argb(170, 220, 225, 255));
        canvas.drawRoundRect(r.left + dp(2), r.top + dp(2), r.right - dp(2), r.bottom - dp(2), dp(14), dp(14), paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(15));
        paint.setColor(selected ? Color.rgb(255, 225, 140) : Color.argb(200, 230, 232, 245));
        canvas.drawText(names[id], r.centerX(), r.centerY() + dp(5), paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawButton(Canvas canvas, int id) {
        RectF r = box(id);
        if (r == null) return;
        float x = r.centerX();
        float y = r.centerY();
        // The one-pixel reduction keeps the outline inside the box.
        float radius = r.width() / 2f - 1f;
        boolean selected = id == this.selected;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (190 * opacity), 20, 20, 30));
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The selected button gets a thicker gold outline that scales with its radius but is never
        // thinner than 2 px.
        float stroke = selected ? Math.max(2f, radius * .14f) : Math.max(1f, radius * .05f);
        paint.setStrokeWidth(stroke);
        paint.setColor(selected ? Color.rgb(255, 205, 50)
            : Color.argb((int) (200 * opacity), 255, 255, 255));
        canvas.drawCircle(x, y, radius - stroke / 2f, paint);
        paint.setColor(Color.argb(240, 255, 255, 255));
        Icons.draw(canvas, ICONS[id], x, y, radius * 1.15f, paint);
        if (!selected) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(13));
        float labelWidth = paint.measureText(names[id]);
        // The name label goes below the button when it fits above the bottom edge, and above the
        // button otherwise.
        float labelY = r.bottom + dp(18) < getHeight() - dp(4) ? r.bottom + dp(18) : r.top - dp(8);
        // Clamps the label to stay 6 dp inside both screen edges.
        float labelX = Math.max(dp(6), Math.min(getWidth() - labelWidth - dp(6), x - labelWidth / 2f));
        paint.setColor(Color.argb(210, 10, 10, 16));
        canvas.drawRoundRect(labelX - dp(6), labelY - dp(14), labelX + labelWidth + dp(6),
            labelY + dp(5), dp(6), dp(6), paint);
        paint.setColor(Color.rgb(255, 225, 140));
        canvas.drawText(names[id], labelX, labelY, paint);
    }

    /**
     * Checks in priority order: the selected button, then other buttons from last to first with 6
     * dp of slop, then the selected zone, then zones in order. Buttons therefore win over any zone
     * that contains them, and a miss returns -1, which clears the selection.
     */
    private int hit(float x, float y) {
        int[] ids = CONTEXTS[context];
        if (selected >= 0 && !zone(selected)) {
            RectF selectedBox = box(selected);
            if (selectedBox != null && selectedBox.contains(x, y)) return selected;
        }
        for (int i = ids.length - 1; i >= 0; i--) {
            if (zone(ids[i])) continue;
            RectF r = box(ids[i]);
            if (r != null) {
                // box returns a new RectF, so enlarging it here changes nothing stored.
                r.inset(-dp(6), -dp(6));
                if (r.contains(x, y)) return ids[i];
            }
        }
        if (selected >= 0 && zone(selected)) {
            RectF selectedBox = box(selected);
            if (selectedBox != null && selectedBox.contains(x, y)) return selected;
        }
        for (int id : ids) {
            if (!zone(id)) continue;
            RectF r = box(id);
            if (r != null && r.contains(x, y)) return id;
        }
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        // A press selects whatever was hit and starts a drag only if something was hit. The panel
        // is dimmed while dragging.
        if (action == MotionEvent.ACTION_DOWN) {
            int hit = hit(event.getX(), event.getY());
            if (hit != selected) {
                selected = hit;
                updateSizes();
            }
            // getPointerId(0) is the only pointer present on ACTION_DOWN.
            pointer = selected >= 0 ? event.getPointerId(0) : -1;
            second = -1;
            if (pointer >= 0) {
                TouchLayout.Rect r = working.get(ids[selected]);
                grabX = event.getX() - r.x * getWidth();
                grabY = event.getY() - r.y * getHeight();
                moving = true;
                tools.animate().alpha(.25f).setDuration(120).start();
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && pointer >= 0 && second < 0) {
            second = event.getPointerId(pointerIndex);
            int i = event.findPointerIndex(pointer);
            TouchLayout.Rect r = working.get(ids[selected]);
            pinchSpanX = Math.max(dp(20), Math.abs(event.getX(pointerIndex) - event.getX(i)));
            pinchSpanY = Math.max(dp(20), Math.abs(event.getY(pointerIndex) - event.getY(i)));
            pinchWidth = r.width;
            pinchHeight = r.height;
        } else if (action == MotionEvent.ACTION_MOVE && pointer >= 0) {
            int i = event.findPointerIndex(pointer);
            // If the dragging pointer is missing from this event, the event is ignored.
            if (i < 0) return true;
            TouchLayout.Rect r = working.get(ids[selected]);
            int j = second >= 0 ? event.findPointerIndex(second) : -1;
            float nextWidth = r.width;
            float nextHeight = r.height;
            if (j >= 0) {
                float spanX = Math.max(dp(20), Math.abs(event.getX(j) - event.getX(i)));
                float spanY = Math.max(dp(20), Math.abs(event.getY(j) - event.getY(i)));
                if (zone(selected)) {
                    // Zone axes scale independently and are clamped to between .1 and 1. For
                    // example, width .4 with the horizontal span growing from 200 to 300 px
                    // becomes .6.
                    nextWidth = Math.max(.1f, Math.min(1f, pinchWidth * spanX / pinchSpanX));
                    nextHeight = Math.max(.1f, Math.min(1f, pinchHeight * spanY / pinchSpanY));
                } else {
                    // Buttons scale by the ratio of the diagonal spans, starting from the pixel
                    // diameter at pinch start and clamped to between 36 and 128 dp. For example,
                    // 150 px at a ratio of 1.2 becomes 180 px.
                    float ratio = (float) (Math.hypot(spanX, spanY) / Math.hypot(pinchSpanX, pinchSpanY));
                    float size = Math.max(dp(MIN_DP),
                        Math.min(dp(MAX_DP), Math.min(pinchWidth * getWidth(), pinchHeight * getHeight()) * ratio));
                    nextWidth = size / getWidth();
                    nextHeight = size / getHeight();
                }
                // The centre stays fixed while resizing, and finger movement only changes the
                // size.
                put(selected, r.x, r.y, nextWidth, nextHeight);
            } else {
                // The new centre is the finger position minus the grab offset, divided by the view
                // size.
                put(selected,
                    (event.getX(i) - grabX) / getWidth(),
                    (event.getY(i) - grabY) / getHeight(),
                    nextWidth,
                    nextHeight);
            }
            updateSizes();
            invalidate();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            int id = event.getPointerId(pointerIndex);
            if (id == second) {
                second = -1;
            } else if (id == pointer) {
                pointer = second;
                second = -1;
                int i = event.findPointerIndex(pointer);
                if (pointer >= 0 && i >= 0) {
                    TouchLayout.Rect r = working.get(ids[selected]);
                    grabX = event.getX(i) - r.x * getWidth();
                    grabY = event.getY(i) - r.y * getHeight();
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            second = -1;
            pointer = -1;
            if (moving) {
                moving = false;
                tools.animate().alpha(1f).setDuration(160).start();
                placeTools();
            }
        }
        // Every event is consumed, so touches never reach the views beneath the editor.
        return true;
    }
}
