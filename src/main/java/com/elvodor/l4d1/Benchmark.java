package com.elvodor.l4d1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Benchmark for A/B tests on the device. Launches No Mercy 4 times (A B B A), reads the "[bench]" results from the game
 *  log, and shows the difference between A and B. */
final class Benchmark
{
	static final String EXTRA_PASS = "benchmark_pass";

	/** Length of each measured stretch in seconds, passed to the game's benchmark argument. */
	private static final int MEASURE_SECONDS = 15;

	private static final String PREFS = "benchmark";
	private static final String[] ORDER = { "A", "B", "B", "A" };
	private static final Pattern RESULT = Pattern.compile(
		"\\[bench\\] result (still|horde) (\\S+): (\\d+) s, ([\\d.]+) fps average, 1% low (\\d+) fps, worst frame (\\d+) ms");
	private static final Pattern MEASURING = Pattern.compile("\\[bench\\] measuring (still|horde)");
	private static final Pattern DRAWS = Pattern.compile("(\\d+) draws per frame");
	private static final Pattern CPU = Pattern.compile("; CPU (\\d+)%");
	private static final Pattern TEMP = Pattern.compile(", ([\\d.]+) C");
	private static final Pattern THERMAL = Pattern.compile("thermal throttling (\\w+)");
	private static final Pattern GPU_SUBMISSION = Pattern.compile(
		"\\[gpu-time\\] ([\\d.]+) ms GPU per submission.*?, ([\\d.]+) ms between submission starts");
	private static final Pattern SUBMITS = Pattern.compile("GPU frame stats \\(per frame\\):.* ([\\d.]+) submits");
	private static final Pattern PASS_LINE = Pattern.compile("\\[gpu-time\\]\\s+([\\d.]+) ms\\s+([\\d.]+)x\\s+(.+?)\\s+draws");

	private Benchmark()
	{
	}

	/** Variable under test in run B as a pair (display name, launch argument): the opposite of the current depth load
	 *  discard setting. */
	static String[] experiment(Context context)
	{
		// Run B uses the opposite of the current setting, so run A measures the setting as it is.
		return isDepthDiscardOn(context)
			? new String[]{ "depth load discard off", "--gpu_discard_overwritten_depth_load=false" }
			: new String[]{ "depth load discard on", "--gpu_discard_overwritten_depth_load=true" };
	}

	/** Whether depth load discard is on: the user's setting if there is one, otherwise on for Mali GPUs. */
	private static boolean isDepthDiscardOn(Context context)
	{
		// An explicit entry in the config takes precedence over the GPU default.
		return ConfigToml.get(context, "gpu_discard_overwritten_depth_load") != null
			? ConfigToml.getBool(context, "gpu_discard_overwritten_depth_load", false)
			: GpuInfo.isMali(context);
	}

	/** Human-readable name of the experiment. */
	static String experimentLabel(Context context)
	{
		return context.getString(R.string.benchmark_exp_depth_load);
	}

	static void addArguments(Context context, String pass, List<String> arguments)
	{
		arguments.add("--cl=+sv_cheats 1 +map l4d_hospital01_apartment");
		arguments.add("--l4d1_benchmark=" + MEASURE_SECONDS);
		arguments.add("--l4d1_fps=60");
		// Frame statistics always; per-pass GPU timing only at GPU safety level 0 and not on Mali Bifrost.
		arguments.add("--gpu_frame_stats=true");
		// When this test is false, only frame statistics are requested, and the stretches have no
		// per-pass times.
		if (!GpuInfo.isMaliBifrost(context) && GpuSafety.level(context) == 0)
		{
			arguments.add("--gpu_pass_timing=60");
			arguments.add("--gpu_pass_timing_every=2");
		}

		// Run B also gets the experiment's arguments, replacing earlier arguments with the same key.
		if ("B".equals(pass))
			for (String override : experiment(context)[1].split("\n"))
			{
				int equals = override.indexOf('=');
				if (equals > 0)
				{
					// The key keeps its '=' so that "--gpu_pass_timing=" removes only that
					// argument and not "--gpu_pass_timing_every=". An override with no '=', or one
					// that starts with '=', is added without removing anything.
					String key = override.substring(0, equals + 1);
					arguments.removeIf(s -> s.startsWith(key));
				}
				arguments.add(override);
			}
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static void start(Activity activity)
	{
		// Clearing removes the start times and results of any earlier benchmark.
		prefs(activity).edit().clear().putInt("run", 0).apply();
		launch(activity, 0);
	}

	private static void launch(Activity activity, int index)
	{
		// This start time is the lower bound for the log lines that are read back for this run.
		prefs(activity).edit().putLong("started_" + index, System.currentTimeMillis()).apply();
		Intent intent = new Intent(activity, GameActivity.class);
		intent.putExtra(EXTRA_PASS, ORDER[index]);
		activity.startActivity(intent);
	}

	/** Called when the launcher resumes: records the result of a benchmark run in progress, then launches the next run
	 *  or shows the summary.
	 * @return true if a benchmark run was in progress */
	static boolean onResume(LauncherActivity activity, Handler handler)
	{
		SharedPreferences prefs = prefs(activity);
		// A value of -1, or no value, means no benchmark is in progress. start() sets it to 0.
		int run = prefs.getInt("run", -1);
		if (run < 0)
			return false;

		long start = prefs.getLong("started_" + run, 0);
		Run result = read(activity, start);
		// A run counts as finished only if its still result was found. A missing horde result is
		// stored as empty.
		if (result == null || result.still == null)
		{
			// The run didn't finish: show the last benchmark line, if any.
			prefs.edit().putInt("run", -1).apply();
			String last = lastBenchLine(activity, start);
			save(activity, "Benchmark run " + (run + 1) + " of " + ORDER.length + " (" + ORDER[run] + ") didn't finish"
				+ (last != null ? ": " + last : ""));
			showText(activity, activity.getString(R.string.benchmark_failed)
				+ (last != null ? "\n\n" + last : ""));
			return true;
		}
		// The result is stored under its run index before the index advances, so the final summary
		// can decode all four runs.
		prefs.edit().putString("result_" + run, result.encode()).apply();

		if (run + 1 < ORDER.length)
		{
			prefs.edit().putInt("run", run + 1).apply();
			Toast.makeText(activity, activity.getString(R.string.benchmark_next, run + 2, ORDER.length),
				Toast.LENGTH_SHORT).show();
			// Launch the next run only after the game process has gone.
			whenGameGone(activity, handler, () -> launch(activity, run + 1));
		}
		else
		{
			prefs.edit().putInt("run", -1).apply();
			Run[] runs = new Run[ORDER.length];
			for (int i = 0; i < ORDER.length; i++)
				runs[i] = Run.decode(prefs.getString("result_" + i, null));
			String summary = summary(activity, runs);
			save(activity, summary);
			showText(activity, summary);
		}
		return true;
	}

	/** Posts the task to the handler once the ":game" process is gone, or after waiting about 5 seconds for it. */
	private static void whenGameGone(Activity activity, Handler handler, Runnable task)
	{
		new Thread(() ->
		{
			ActivityManager activityManager =
				(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			String gameProcess = activity.getPackageName() + ":game";
			// The loop polls 50 times at 100 ms, so it waits about 5 s. It stops early once the
			// process is gone.
			for (int i = 0; i < 50; i++)
			{
				boolean alive = false;
				List<ActivityManager.RunningAppProcessInfo> list =
					activityManager.getRunningAppProcesses();
				// A null list counts as the process being gone.
				if (list != null)
					for (ActivityManager.RunningAppProcessInfo process : list)
						alive |= gameProcess.equals(process.processName);
				if (!alive)
					break;
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// When interrupted, the thread returns and the task is never posted.
					return;
				}
			}
			// Short extra delay before the task runs.
			handler.postDelayed(task, 500);
		}, "l4d1-benchmark").start();
	}

	/** File that keeps the benchmark summaries. */
	static File logFile(Context context)
	{
		return new File(LaunchReport.dir(context), "benchmark.log");
	}

	/** Appends the summary with a timestamp to the benchmark log (keeping its last 32 KB) and each of its lines to the
	 *  game log. */
	static void save(Context context, String summary)
	{
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
		File file = logFile(context);
		try
		{
			String old = "";
			if (file.isFile())
			{
				byte[] data = Files.readAllBytes(file.toPath());
				// Only the last 32768 bytes are kept. For example, from a 40000-byte file it keeps
				// bytes 7232 to 39999, and that cut can start in the middle of an entry.
				old = new String(data, data.length - Math.min(data.length, 32768),
					Math.min(data.length, 32768), StandardCharsets.UTF_8);
			}
			// The file is rewritten rather than appended to, so the cap from the step above takes
			// effect.
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false),
				StandardCharsets.UTF_8))
			{
				writer.write(old);
				writer.write("=== " + stamp + " ===\n" + summary + "\n\n");
			}
		}
		catch (Exception ex)
		{
			CrashLog.write(context, "benchmark-log", ex);
		}
		// This part is independent of the benchmark log, so it is attempted even when the write
		// above failed.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(LaunchReport.gameLog(context),
			true), StandardCharsets.UTF_8))
		{
			for (String line : summary.split("\n"))
				writer.write("[" + stamp + "] [info] [launcher] [bench] summary: " + line + "\n");
		}
		catch (Exception ex)
		{
			CrashLog.write(context, "benchmark-log", ex);
		}
	}

	/** Last saved summary, or null. */
	static String lastSaved(Context context)
	{
		File file = logFile(context);
		if (!file.isFile())
			return null;
		try
		{
			String data = new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.UTF_8);
			// The entry starts at the last "=== " header and runs to the end of the file.
			int start = data.lastIndexOf("=== ");
			return start >= 0 ? data.substring(start).trim() : null;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static void showText(Activity activity, String text)
	{
		new AlertDialog.Builder(activity)
			.setTitle(R.string.card_benchmark)
			.setMessage(text)
			.setPositiveButton(R.string.benchmark_copy, (dialog, which) ->
			{
				ClipboardManager clipboard =
					(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null)
					clipboard.setPrimaryClip(ClipData.newPlainText("L4D1 benchmark", text));
				Toast.makeText(activity, R.string.benchmark_copied, Toast.LENGTH_SHORT).show();
			})
			.setNegativeButton(R.string.ok, null)
			.show();
	}

	/** Game log lines since the given time, starting at the first "Vulkan instance API version" line; empty if there
	 *  is none. */
	private static List<String> runLines(Context context, long since)
	{
		List<String> all = linesSince(context, since);
		// Everything before the first "Vulkan instance API version" line is dropped. This includes
		// lines that only fell inside the 5 s slack.
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).contains("Vulkan instance API version"))
				return all.subList(i, all.size());
		return new ArrayList<>();
	}

	/** Timestamped lines of the game log and its previous file (l4d1.1.log) that are at most 5 s older than the given
	 *  time. */
	private static List<String> linesSince(Context context, long since)
	{
		List<String> result = new ArrayList<>();
		File logFile = LaunchReport.gameLog(context);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
		// The older file is read first, so the lines stay in file order across both files.
		for (File file : new File[]{ new File(logFile.getParentFile(), "l4d1.1.log"), logFile })
		{
			if (!file.isFile())
				continue;
			try (BufferedReader reader = new BufferedReader(new FileReader(file)))
			{
				String line;
				while ((line = reader.readLine()) != null)
					if (line.length() >= 25 && line.charAt(0) == '[')
					{
						try
						{
							long timestamp = format.parse(line.substring(1, 24)).getTime();
							// Lines up to 5000 ms older than the start time are still kept.
							if (timestamp + 5000 >= since)
								result.add(line);
						}
						catch (ParseException ignored)
						{
						}
					}
			}
			catch (Exception ignored)
			{
			}
		}
		return result;
	}

	private static String lastBenchLine(Context context, long since)
	{
		String last = null;
		for (String line : runLines(context, since))
		{
			int place = line.indexOf("[bench]");
			if (place >= 0)
				last = line.substring(place);
		}
		return last;
	}

	/** Results of one measured stretch. Values that weren't found stay -1 or empty. */
	static final class Stretch
	{
		double fps;
		int worst;
		int low;
		int draws = -1;
		int cpu = -1;
		double gpuMs = -1;
		double tempC = -1;
		String thermal = "";
		/** GPU busy share and GPU time per pass ("name ms xN; ..."). */
		String passes = "";

		String encode()
		{
			// Commas and '|' are separators, so they are replaced in the pass summary.
			return fps + "," + low + "," + worst + "," + draws + "," + cpu + "," + gpuMs + "," + tempC + ","
				+ thermal + "," + passes.replace(',', ' ').replace('|', '/');
		}

		static Stretch decode(String text)
		{
			if (text == null || text.isEmpty())
				return null;
			// The limit of 9 keeps the last field (passes) whole.
			String[] parts = text.split(",", 9);
			if (parts.length < 9)
				return null;
			Stretch s = new Stretch();
			try
			{
				s.fps = Double.parseDouble(parts[0]);
				s.low = Integer.parseInt(parts[1]);
				s.worst = Integer.parseInt(parts[2]);
				s.draws = Integer.parseInt(parts[3]);
				s.cpu = Integer.parseInt(parts[4]);
				s.gpuMs = Double.parseDouble(parts[5]);
				s.tempC = Double.parseDouble(parts[6]);
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
			s.thermal = parts[7];
			s.passes = parts[8];
			return s;
		}
	}

	/** Results of one game run (still and horde). */
	static final class Run
	{
		Stretch still;
		Stretch horde;

		String encode()
		{
			return (still != null ? still.encode() : "") + "|" + (horde != null ? horde.encode() : "");
		}

		static Run decode(String text)
		{
			if (text == null)
				return null;
			// Only the first '|' separates still from horde, since encode() turns '|' inside
			// passes into '/'. An empty half decodes to a null stretch.
			String[] parts = text.split("\\|", 2);
			Run run = new Run();
			run.still = Stretch.decode(parts[0]);
			run.horde = parts.length > 1 ? Stretch.decode(parts[1]) : null;
			return run;
		}
	}

	/** Reads a run's results from the game log; null if there are none. */
	static Run read(Context context, long since)
	{
		Stretch still = null;
		Stretch horde = null;
		// GPU stats of a stretch come from the lines between the last "measuring" line and its result line.
		List<String> lines = runLines(context, since);
		// The window restarts at each "measuring" line, so every result only sees GPU lines from
		// its own stretch. A later result of the same kind replaces an earlier one.
		int gpuFrom = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i);
			if (MEASURING.matcher(line).find())
				gpuFrom = i;
			Matcher matcher = RESULT.matcher(line);
			if (!matcher.find())
				continue;
			Stretch stretch = new Stretch();
			stretch.fps = Double.parseDouble(matcher.group(4));
			stretch.low = Integer.parseInt(matcher.group(5));
			stretch.worst = Integer.parseInt(matcher.group(6));
			Matcher drawMatcher = DRAWS.matcher(line);
			if (drawMatcher.find())
				stretch.draws = Integer.parseInt(drawMatcher.group(1));
			Matcher tempMatcher = TEMP.matcher(line);
			if (tempMatcher.find())
				stretch.tempC = Double.parseDouble(tempMatcher.group(1));
			Matcher throttleMatcher = THERMAL.matcher(line);
			if (throttleMatcher.find())
				stretch.thermal = throttleMatcher.group(1);
			Matcher cpuMatcher = CPU.matcher(line);
			if (cpuMatcher.find())
				stretch.cpu = Integer.parseInt(cpuMatcher.group(1));
			gpu(lines, gpuFrom, i, stretch);
			if ("still".equals(matcher.group(1)))
				still = stretch;
			else
				horde = stretch;
		}
		if (still == null && horde == null)
			return null;
		Run run = new Run();
		run.still = still;
		run.horde = horde;
		return run;
	}

	/** GPU time per frame of a stretch from the submission timing lines in [from, to): frame time times the share of
	 *  time the GPU is busy, or else submits per frame times GPU time per submission. Also collects the per-pass times
	 *  that follow the last submission timing line. */
	private static void gpu(List<String> lines, int from, int to, Stretch stretch)
	{
		int statsLine = -1;
		double busy = 0;
		double period = 0;
		double submits = 0;
		int count = 0;
		int countSubmits = 0;
		for (int i = from; i < to; i++)
		{
			String line = lines.get(i);
			Matcher matcher = GPU_SUBMISSION.matcher(line);
			if (matcher.find())
			{
				busy += Double.parseDouble(matcher.group(1));
				period += Double.parseDouble(matcher.group(2));
				count++;
				statsLine = i;
			}
			Matcher submitMatcher = SUBMITS.matcher(line);
			if (submitMatcher.find())
			{
				submits += Double.parseDouble(submitMatcher.group(1));
				countSubmits++;
			}
		}
		double busyAvg = count > 0 ? busy / count : 0;
		double periodAvg = count > 0 ? period / count : 0;
		if (busyAvg > 0 && periodAvg > 0 && stretch.fps > 0)
			stretch.gpuMs = 1000 / stretch.fps * busyAvg / periodAvg;
		else if (busyAvg > 0 && countSubmits > 0)
			stretch.gpuMs = submits / countSubmits * busyAvg;

		if (statsLine < 0)
			return;
		StringBuilder summary = new StringBuilder();
		if (periodAvg > 0)
			summary.append(String.format(Locale.ROOT, "GPU busy %.0f%%; per submission: ",
				100 * Math.min(1, busyAvg / periodAvg)));
		// Pass names may contain spaces, so PASS_LINE captures the name lazily up to "draws".
		for (int i = statsLine + 1, passCount = 0; i < to && passCount < 6; i++, passCount++)
		{
			Matcher matcher = PASS_LINE.matcher(lines.get(i));
			if (!matcher.find())
				break;
			summary.append(passCount > 0 ? "; " : "")
				.append(matcher.group(3)).append(' ').append(matcher.group(1)).append(" ms")
				.append(" x").append(matcher.group(2));
		}
		stretch.passes = summary.toString();
	}

	private interface Pick
	{
		Stretch of(Run run);
	}

	private static String compare(String name, Run[] runs, Pick pick)
	{
		List<Stretch> a = new ArrayList<>();
		List<Stretch> b = new ArrayList<>();
		for (int i = 0; i < ORDER.length; i++)
		{
			Stretch stretch = runs[i] != null ? pick.of(runs[i]) : null;
			if (stretch != null)
				(("A".equals(ORDER[i])) ? a : b).add(stretch);
		}
		if (a.isEmpty() && b.isEmpty())
			return name + ": no result";
		StringBuilder line = new StringBuilder(name).append(": A ");
		// GPU time is compared only if every stretch has it; otherwise frame time.
		List<Stretch> both = new ArrayList<>(a);
		both.addAll(b);
		// A and B must be compared on the same measure. So GPU time is used only when every
		// stretch in both groups has it.
		boolean gpuCompare = allGpu(both);
		double avgA = meanCost(a, gpuCompare);
		double avgB = meanCost(b, gpuCompare);
		line.append(describe(a)).append(" | B ").append(describe(b));
		if (avgA > 0 && avgB > 0)
		{
			// A positive value means B costs more milliseconds than A. For example, A 20 ms and B
			// 19 ms give -5.0%.
			line.append(String.format(Locale.ROOT, " -> B %+.1f%% %s", 100 * (avgB - avgA) / avgA,
				gpuCompare ? "GPU time" : "frame time"));
			double noise = Math.max(spread(a, gpuCompare), spread(b, gpuCompare));
			// The larger spread of the two groups is reported. A group with fewer than two valid
			// costs contributes -1.
			if (noise >= 0)
				line.append(String.format(Locale.ROOT, " (repeat runs differ %.1f%%)", noise));
		}
		return line.toString();
	}

	/** Whether the list isn't empty and every stretch in it has a GPU time. */
	private static boolean allGpu(List<Stretch> stretches)
	{
		for (Stretch s : stretches)
			if (s.gpuMs <= 0)
				return false;
		return !stretches.isEmpty();
	}

	/** The quantity that is compared, in ms ("lower is better"); -1 if unknown. */
	private static double cost(Stretch stretch, boolean gpuCompare)
	{
		return gpuCompare ? stretch.gpuMs : (stretch.fps > 0 ? 1000.0 / stretch.fps : -1);
	}

	private static double meanCost(List<Stretch> stretches, boolean gpuCompare)
	{
		double sum = 0;
		int n = 0;
		for (Stretch s : stretches)
		{
			double cost = cost(s, gpuCompare);
			if (cost > 0)
			{
				sum += cost;
				n++;
			}
		}
		// -1 means no stretch had a positive cost.
		return n > 0 ? sum / n : -1;
	}

	private static double meanFps(List<Stretch> stretches)
	{
		double sum = 0;
		int n = 0;
		for (Stretch s : stretches)
		{
			if (s.fps > 0)
			{
				sum += s.fps;
				n++;
			}
		}
		return n > 0 ? sum / n : -1;
	}

	/** Difference between the first two stretches in percent of their mean; -1 if unknown. */
	private static double spread(List<Stretch> stretches, boolean gpuCompare)
	{
		if (stretches.size() < 2)
			return -1;
		double c1 = cost(stretches.get(0), gpuCompare);
		double c2 = cost(stretches.get(1), gpuCompare);
		if (c1 <= 0 || c2 <= 0)
			return -1;
		// The difference is a percentage of the pair's mean. For example, 10 ms and 11 ms give 1 /
		// 10.5 × 100 ≈ 9.5%. With the A B B A order each group has exactly two stretches.
		return Math.abs(c1 - c2) / ((c1 + c2) / 2) * 100;
	}

	private static String describe(List<Stretch> stretches)
	{
		if (stretches.isEmpty())
			return "-";
		StringBuilder result = new StringBuilder(String.format(Locale.ROOT, "%.1f fps", meanFps(stretches)));
		// Across the stretches, the 1% low takes the minimum and the worst frame takes the
		// maximum. The draws stay 0 (and are left out) when every stretch has -1.
		int worst = 0, low = Integer.MAX_VALUE, draws = 0;
		double gpu = 0;
		int gpuCount = 0;
		for (Stretch s : stretches)
		{
			if (s.gpuMs > 0)
			{
				gpu += s.gpuMs;
				gpuCount++;
			}
			draws = Math.max(draws, s.draws);
			low = Math.min(low, s.low);
			worst = Math.max(worst, s.worst);
		}
		if (worst > 0)
			result.append(String.format(Locale.ROOT, " (1%% low %d, worst %d ms)", low, worst));
		if (gpuCount > 0)
			result.append(String.format(Locale.ROOT, ", GPU %.1f ms", gpu / gpuCount));
		if (draws > 0)
			result.append(", ").append(draws).append(" draws");
		return result.toString();
	}

	/** One line with the still/horde cost of each run, plus its temperature and thermal state. */
	private static String perRun(Run[] runs)
	{
		List<Stretch> stillAll = new ArrayList<>();
		List<Stretch> hordeAll = new ArrayList<>();
		for (Run run : runs)
		{
			if (run != null && run.still != null)
				stillAll.add(run.still);
			if (run != null && run.horde != null)
				hordeAll.add(run.horde);
		}
		boolean stillGpu = allGpu(stillAll);
		boolean hordeGpu = allGpu(hordeAll);
		StringBuilder result = new StringBuilder("Runs (still ").append(stillGpu ? "GPU" : "frame")
			.append(" ms / horde ").append(hordeGpu ? "GPU" : "frame").append(" ms):");
		for (int i = 0, a = 0, b = 0; i < ORDER.length; i++)
		{
			// The labels number each letter separately, giving A1 B1 B2 A2.
			String label = ORDER[i] + ("A".equals(ORDER[i]) ? ++a : ++b);
			result.append(i > 0 ? " | " : " ").append(label).append(' ');
			Run run = runs[i];
			if (run == null)
				result.append('-');
			else
			{
				result.append(fmtCost(run.still, stillGpu)).append('/').append(fmtCost(run.horde, hordeGpu));
				// The temperature and thermal state come from the horde stretch, which falls back
				// to still when there is no horde result.
				Stretch last = run.horde != null ? run.horde : run.still;
				if (last != null && last.tempC > 0)
					result.append(String.format(Locale.ROOT, " %.0fC", last.tempC));
				if (last != null && !last.thermal.isEmpty() && !"none".equals(last.thermal))
					result.append(' ').append(last.thermal);
			}
		}
		return result.toString();
	}

	private static String fmtCost(Stretch stretch, boolean gpuCompare)
	{
		double cost = stretch != null ? cost(stretch, gpuCompare) : -1;
		return cost > 0 ? String.format(Locale.ROOT, "%.1f", cost) : "-";
	}

	private static String summary(Context context, Run[] runs)
	{
		PowerSettings settings = PowerSettings.load(context);
		String version = "?";
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ignored)
		{
		}
		StringBuilder summary = new StringBuilder();
		summary.append("L4D1 benchmark ").append(version).append(": ")
			.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", ")
			.append(GpuInfo.renderer(context)).append(", Android ").append(Build.VERSION.RELEASE).append('\n');
		summary.append("No Mercy 1 ").append(String.join(" ", ORDER)).append(", ");

		int scale = ConfigToml.getInt(context, "resolution_scale", 1);
		int draw = ConfigToml.getInt(context, "draw_resolution_percent", 100);
		// A scale above 1 is shown as "720p xN", and then the draw percent is not shown.
		summary.append(scale > 1 ? "720p x" + scale : settings.videoMode()[1] + "p")
			.append(scale <= 1 && draw < 100 ? " at " + draw + "%" : "")
			.append(", effects ").append(ConfigToml.getInt(context, "l4d1_effects", 0))
			.append(", shadows ").append(!ConfigToml.getBool(context, "l4d1_shadows", true) ? "off"
				: (ConfigToml.getBool(context, "l4d1_shadows_auto", true) ? "auto (on here)" : "on"))
			.append(", B = ").append(experiment(context)[0]).append('\n');

		summary.append(compare("Still", runs, run -> run.still)).append('\n');
		summary.append(compare("Horde", runs, run -> run.horde)).append('\n');
		summary.append(perRun(runs)).append('\n');

		// Per-pass GPU times and CPU load of the first A run.
		Run first = runs[0];
		// runs[0] is the first A run.
		if (first != null && first.still != null && !first.still.passes.isEmpty())
			summary.append("GPU in A (still): ").append(first.still.passes).append('\n');
		if (first != null && first.horde != null)
			summary.append(String.format(Locale.ROOT, "CPU in A: still %d%%, horde %d%%",
				first.still != null ? first.still.cpu : -1, first.horde.cpu));
		return summary.toString().trim();
	}
}
