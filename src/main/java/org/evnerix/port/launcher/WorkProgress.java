/*
 * Turns a stream of byte counts into a two-line localized status text. `describe` feeds `update`
 * with a millisecond clock derived from `System.nanoTime`, and `update` refreshes the percentage,
 * elapsed time, smoothed speed and remaining time. `describe` then formats those fields using
 * labels chosen from the first language tag. State lives across calls, so one instance should
 * follow a single task.
 */
package org.evnerix.port.launcher;

import java.util.Locale;

// WorkProgress tracks elapsed time, percentage, throughput and an estimate of the
// remaining time. Speed is sampled at least 500 ms apart and smoothed; no remaining
// time is given before 5 seconds and 4 samples, and a stall of 3 seconds resets it.
public final class WorkProgress {
  /**
   * -1 until the first update, which starts the elapsed clock.
   */
  private long started = -1;
  private long changed;
  private long sampled;
  private long previous;
  private long previousTotal;
  private double speed;
  private int samples;
  long elapsedSeconds;
  long remainingSeconds = -1;
  long bytesPerSecond;
  int percent = -1;

  void update(long now, long done, long total) {
    long bytes = Math.max(0L, done);
    if (started < 0) {
      started = now;
    }
    elapsedSeconds = Math.max(0L, now - started) / 1000L;
    // Example: 250 of 1000 gives 25; overshoot is capped at 100, and a total of 0 gives -1.
    percent = total > 0 ? (int) Math.min(100.0, bytes * 100.0 / total) : -1;
    // A new total, a clock going back or progress going back invalidates the previous speed.
    if (samples == 0 || now < sampled || bytes < previous || total != previousTotal) {
      speed = 0.0;
      samples = 1;
      changed = now;
      sampled = now;
      previous = bytes;
      previousTotal = total;
    } else if (now - sampled >= 500L) {
      if (bytes > previous) {
        // Example: from 1,000,000 to 1,500,000 bytes over 500 ms gives 1,000,000 B/s; a prior
        // speed of 2,000,000 becomes 1,750,000.
        double instant = (bytes - previous) * 1000.0 / (now - sampled);
        speed = speed == 0.0 ? instant : speed * 0.75 + instant * 0.25;
        samples++;
        changed = now;
      }
      // Advanced even without progress, so the next sample measures only the latest window.
      sampled = now;
      previous = bytes;
    }
    // Speed is dropped when nothing has moved for 3 seconds.
    if (now - changed >= 3000L) {
      speed = 0.0;
      samples = 1;
    }
    bytesPerSecond = (long) speed;
    if (total > bytes && elapsedSeconds >= 5 && samples >= 4 && speed > 0.0) {
      // Example: 5,000,000 bytes left at 1,000,000 B/s gives 5 seconds.
      remainingSeconds = (long) Math.ceil((total - bytes) / speed);
    } else {
      remainingSeconds = -1;
    }
  }

  public String describe(String language, boolean countsTextures, long bytes, long total,
      long items, long totalItems) {
    // `nanoTime` only measures intervals, which is all `update` needs.
    update(System.nanoTime() / 1000000L, bytes, total);
    // Example: `de_DE, en` gives tag `de-DE` and language `de`; unknown or empty languages get
    // English labels.
    String tag = language.split(",")[0].trim().replace('_', '-');
    String lang = tag.split("-")[0];
    final String files;
    final String textures;
    final String elapsed;
    final String remaining;
    if ("ru".equals(lang) || "be".equals(lang)) {
      files = "файлы";
      textures = "текстуры";
      elapsed = "прошло";
      remaining = "осталось";
    } else if ("uk".equals(lang)) {
      files = "файли";
      textures = "текстури";
      elapsed = "минуло";
      remaining = "залишилося";
    } else if ("de".equals(lang)) {
      files = "Dateien";
      textures = "Texturen";
      elapsed = "vergangen";
      remaining = "verbleibend";
    } else if ("pl".equals(lang)) {
      files = "pliki";
      textures = "tekstury";
      elapsed = "upłynęło";
      remaining = "pozostało";
    } else if ("fr".equals(lang)) {
      files = "fichiers";
      textures = "textures";
      elapsed = "écoulé";
      remaining = "restant";
    } else if ("es".equals(lang)) {
      files = "archivos";
      textures = "texturas";
      elapsed = "transcurrido";
      remaining = "restante";
    } else if ("it".equals(lang)) {
      files = "file";
      textures = "texture";
      elapsed = "trascorso";
      remaining = "rimanente";
    } else if ("pt".equals(lang)) {
      files = "arquivos";
      textures = "texturas";
      elapsed = "decorrido";
      remaining = "restante";
    } else if ("ja".equals(lang)) {
      files = "ファイル";
      textures = "テクスチャ";
      elapsed = "経過";
      remaining = "残り";
    } else if ("zh".equals(lang)) {
      files = "文件";
      textures = "纹理";
      elapsed = "已用时间";
      remaining = "剩余时间";
    } else {
      files = "files";
      textures = "textures";
      elapsed = "elapsed";
      remaining = "remaining";
    }
    // The locale sets the decimal separator, so German shows `1,5 MB`.
    Locale locale = Locale.forLanguageTag(tag);
    String status = (percent < 0 ? "" : percent + "% · ")
        + size(locale, bytes) + (total > 0 ? " / " + size(locale, total) : "");
    if (totalItems > 0 || items > 0) {
      status += " · " + (countsTextures ? textures : files) + ": "
          + Math.max(0L, items) + (totalItems > 0 ? " / " + totalItems : "");
    }
    status += "\n" + elapsed + ": " + duration(elapsedSeconds);
    if (bytesPerSecond > 0) {
      status += " · " + size(locale, bytesPerSecond) + "/s";
    }
    if (remainingSeconds >= 0) {
      status += " · " + remaining + ": ~" + duration(remainingSeconds);
    }
    return status;
  }

  /**
   * Uses decimal steps of 1000: 1,500,000 gives `1.5 MB` and 15,000 gives `15 kB`. Values below 10
   * keep one decimal, except 0. Anything larger stays in TB.
   */
  private static String size(Locale locale, long bytes) {
    double value = Math.max(0L, bytes);
    String unit = "B";
    String[] units = {"kB", "MB", "GB", "TB"};
    for (String next : units) {
      if (value < 1000) {
        break;
      }
      value /= 1000;
      unit = next;
    }
    String pattern = value >= 10 || value == 0 ? "%.0f %s" : "%.1f %s";
    return String.format(locale, pattern, value, unit);
  }

  /**
   * Example: 3725 gives `1:02:05` and 65 gives `1:05`.
   */
  static String duration(long total) {
    long seconds = Math.max(0L, total);
    if (seconds >= 3600) {
      return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600,
          seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }
}
