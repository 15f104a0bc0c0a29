/*
 * Reports local JVM and host health on a fixed schedule. Each check() builds a fresh result and
 * fills it with uptime, processor, memory, garbage-collector, disk and p2pd MBean attribute
 * details, then marks it healthy or unhealthy. The builder field is shared state: check() must
 * assign it before getLocalHealth runs, because the runtime and disk tests write their messages
 * into it. Memory pressure is tracked across runs in highMemTimeCount, so a verdict depends on
 * earlier checks as well as the current one. Thresholds are read from dynamic properties on every
 * run.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.netflix.config.DynamicIntProperty;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class promulgates the default bi-service context health info.
 *
 */
@Async(period = 20, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 120)
public class BISvcHealthCheck extends HealthCheck
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BISvcHealthCheck.class);
	/**
	 * Replaced on every check(). The two-argument constructor installs one directly, but check()
	 * still overwrites it before use.
	 */
	private ResultBuilder builder = null;
	private final ServletContext context;

	/**
	 * Number of consecutive checks that found obtainable heap under the threshold. The first check
	 * that does not find this resets it to 0.
	 */
	private int highMemTimeCount = 0;

	/**
	 * Minutes of sustained high memory before the check turns unhealthy. isHealthyRuntime
	 * multiplies it by three because a run happens every 20 seconds.
	 */
	private DynamicIntProperty highMemTime = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("bi-health.high-mem-time-minutes", 5);
	/**
	 * Percentage of the heap in use at which memory counts as high. The default 97 means less than
	 * 3% of the max heap is still obtainable.
	 */
	private DynamicIntProperty highMemPercent = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("bi-health.high-mem-percent", 97);
	private DynamicIntProperty highDiskPercent = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("bi-health.high-disk-percent", 95);

	private static final String MBEAN_NAME = "com.norbevia:type=ServiceOperationalStatus,dispatcher=\""
			+ HttpUtils.getServerName() + "/p2pd\"";
	/**
	 * Stays null when the platform MBean server cannot be obtained, or when the package-private
	 * constructor is used. getP2PDSeviceStatus then returns an empty object.
	 */
	private MBeanServer mbs = null;

	BISvcHealthCheck(ServletContext context, ResultBuilder builder)
	{
		this.context = context;
		this.builder = builder;
	}

	/**
	 * Constructor for <code>BISVCHealthCheck</code>.
	 * 
	 * @param context
	 * 			a <code>ServletContext</code> object
	 * 
	 */
	public BISvcHealthCheck(ServletContext context)
	{
		this.context = context;
		try
		{
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		catch (SecurityException e)
		{
			LOGGER.error("Security exception trying to get MBeanServer");
		}
	}

	@Override
	protected Result check() throws Exception
	{
		// A fresh builder per run keeps details and messages from the previous run out of this
		// result.
		builder = Result.builder();
		return getLocalHealth().build();
	}

	protected ResultBuilder getLocalHealth()
	{
		return checkSystemInfo().withDetail("service", context.getContextPath())
				.withDetail("server", HttpUtils.getDefaultAddress());
	}

	boolean systemIsOk()
	{
		return false;
	}

	private ResultBuilder checkSystemInfo()
	{
		Runtime runtime = getRuntime();
		JsonObject sysInfo = new JsonObject();
		sysInfo.put("upTime", msToString(ManagementFactory.getRuntimeMXBean().getUptime()));
		sysInfo.put("processors", runtime.availableProcessors());
		sysInfo.put("freeMemory", humanReadableByteCount(runtime.freeMemory()));
		sysInfo.put("maxMemory", humanReadableByteCount(runtime.maxMemory()));
		sysInfo.put("totalMemory", humanReadableByteCount(runtime.totalMemory()));
		sysInfo.put("gcStats", getGCStats());
		sysInfo.put("usableDiskSpace", humanReadableByteCount(new File(".").getUsableSpace()));
		builder.withDetail("sysInfo", sysInfo);
		// Every attribute of the p2pd operational-status MBean is copied in as text, or an empty
		// object if it cannot be read.
		builder.withDetail("p2pdServices", getP2PDSeviceStatus());
		if (isHealthy())
		{
			healthy(builder);
		}
		else
		{
			unhealthy(builder);
		}

		return builder;
	}

	private JsonObject getP2PDSeviceStatus()
	{
		JsonObject p2pdServiceStatus = new JsonObject();
		if (mbs != null)
		{
			try
			{
				ObjectName name = new ObjectName(MBEAN_NAME);
				MBeanInfo mbInfo = mbs.getMBeanInfo(name);
				MBeanAttributeInfo[] attrs = mbInfo.getAttributes();
				for (MBeanAttributeInfo attr : attrs)
				{
					// Values go in through toString(). A null attribute value throws here, and the
					// catch below logs it and keeps the attributes gathered so far.
					p2pdServiceStatus.put(attr.getName(), mbs.getAttribute(name, attr.getName()).toString());
				}
			}
			catch (Exception e)
			{
				LOGGER.warn(e.getMessage());
			}
		}
		return p2pdServiceStatus;
	}

	private boolean isHealthy()
	{
		// The && short-circuits: when the runtime test fails, the disk test is not run and adds no
		// message.
		return isHealthyRuntime() && isEnoughDiskSpace();
	}

	boolean isHealthyRuntime()
	{
		boolean ok = true;
		Runtime runtime = getRuntime();
		long max = runtime.maxMemory();
		long total = runtime.totalMemory();
		// Overwrites the initial true, so a single-processor runtime fails whatever the memory
		// state. The memory tracking below still runs and can set its own message.
		ok = runtime.availableProcessors() > 1;
		if (!ok)
		{
			builder.withMessage("Not enough cpu available");
		}

		long notYetAllocated = max - total;
		// Heap still obtainable is the room the heap may grow into plus free space in the current
		// heap. E.g. max 1000 MB, total 800, free 50 gives 250 MB and memAvailable 0.25.
		long available = notYetAllocated + runtime.freeMemory();
		double memAvailable = (double) available / max;
		// With the default 97 the limit is 1.0 - 0.97 = 0.03. For example, 20 MB obtainable out of
		// a 1000 MB max (0.02) counts as high memory.
		if (memAvailable < 1.0 - (getHighMemPercent() * .01))
		{
			// counts consecutive checks (three per minute) with high memory usage
			highMemTimeCount++;

			// With the default 5 minutes the limit is 15 consecutive high readings. The count
			// keeps rising past it, so the result stays unhealthy until one reading is back under
			// the limit.
			if (highMemTimeCount >= getHighMemTime() * 3)
			{
				ok = false;
				builder.withMessage(
						"Free memory less than %" + getHighMemPercent() + " for " + getHighMemTime() + " minutes");
			}
			else
			{
				builder.withMessage("Warning: free memory less than %" + getHighMemPercent());
			}
		}
		else
		{
			// A single normal reading restarts the streak from zero.
			highMemTimeCount = 0;
		}
		return ok;
	}

	boolean isEnoughDiskSpace()
	{
		boolean enough = true;
		try
		{
			File f = getFile();
			long totalSpace = f.getTotalSpace();
			long usableSpace = f.getUsableSpace();
			// Compares the fraction of the volume in use with the configured percent. For example,
			// 100 GB total with 4 GB usable gives 0.96, which is not below 0.95, so enough becomes
			// false.
			enough = ((double) totalSpace - usableSpace) / totalSpace < getHighDiskPercent() * .01;
			if (!enough)
			{
				builder.withMessage("Free disk space is less that %3");
			}

		}
		catch (Exception e)
		{
		}
		// Any exception from the file queries leaves enough at true.
		return enough;
	}

	private void unhealthy(ResultBuilder aBuilder)
	{
		aBuilder.unhealthy();
	}

	private void healthy(ResultBuilder aBuilder)
	{
		// unhealthy() adds no message, so the failing test's message stays on the result. Here the
		// builder's single message becomes this text.
		aBuilder.healthy().withMessage("All is well.");
	}

	private JsonObject getGCStats()
	{
		JsonObject allGcStats = new JsonObject();
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
		{
			JsonObject gcStats = new JsonObject();
			allGcStats.put(gc.getName(), gcStats);
			gcStats.put("name", gc.getName());
			gcStats.put("collectionTime", msToString(gc.getCollectionTime()));
			// %,d inserts the default locale's grouping separators; for example, 12345 becomes
			// 12,345 in English locales.
			gcStats.put("collectionCount", String.format("%,d", gc.getCollectionCount()));
			String[] poolNames = gc.getMemoryPoolNames();
			if (poolNames != null && poolNames.length > 0)
			{
				gcStats.put("memoryPoolNames", new JsonArray((Object[]) poolNames));
			}
		}
		return allGcStats;
	}

	private String humanReadableByteCount(long bytes)
	{
		int unit = 1000;
		if (bytes < unit)
		{
			return bytes + " B";
		}
		// Uses decimal (base 1000) units. For example, 1,500,000 bytes gives a log ratio of about
		// 2.06, so exp is 2, the prefix is M and the text is 1.5 MB.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	private String msToString(long millis)
	{
		// Hours are not wrapped at 24. For example, 3,723,004 ms becomes 01:02:03.004.
		return String.format("%02d:%02d:%02d.%03d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(
				millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(
						1), millis % TimeUnit.SECONDS.toMillis(1));
	}

	/**
	 * Package-private, so a subclass in this package can supply a different Runtime or directory.
	 * sysInfo's usableDiskSpace reads the current directory directly instead of through getFile.
	 */
	Runtime getRuntime()
	{
		return Runtime.getRuntime();
	}

	File getFile()
	{
		return new File(".");
	}

	int getHighMemTime()
	{
		return getConfigValue(highMemTime);
	}

	int getHighMemPercent()
	{
		// The modulo keeps the value below 100: a configured 100 yields 0 and 105 yields 5.
		return getConfigValue(highMemPercent) % 100;
	}

	int getHighDiskPercent()
	{
		return getConfigValue(highDiskPercent) % 100;
	}

	private int getConfigValue(DynamicIntProperty prop)
	{
		return prop.get();
	}
}
