/*
 * Holds process-wide static state: the current Configuration, ListeningStatistics and Library,
 * plus the FileDal and StatisticsDal access objects and a single ConfigurationDal. Configuration,
 * statistics and library start as fresh default instances and can be replaced through setters.
 * fileDal and statisticsDal stay null until set, so their getters return null before
 * initialisation. loadConfiguration swaps in the configuration the ConfigurationDal reads, and
 * persistConfiguration writes whatever object is current at that moment.
 */
package com.solrivan.abp.utils;

import android.app.Activity;
import android.content.Context;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.conf.ConfigurationDal;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.FileDal;
import com.solrivan.abp.filesystem.StatisticsDal;
import com.solrivan.abp.stats.ListeningStatistics;

import java.util.Arrays;
import java.util.List;

public class Repository {
	/**
	 * Library format version numbers in ascending order; LIBRARY_VERSION aliases the current one.
	 */
	public static final int ORIG_LIBRARY_VERSION = 1100;
	public static final int LIBRARY_VERSION_12 = 1200;
	public static final int LIBRARY_VERSION_13 = 1300;
	public static final int LIBRARY_VERSION_14 = 1400;
	public static final int LIBRARY_VERSION_15 = 1500;
	public static final int LIBRARY_VERSION_152 = 1520;
	public static final int LIBRARY_VERSION_16 = 1600;
	/**
	 * Adding a newer version means updating this alias and ALL_VERSIONS together.
	 */
	public static final int LIBRARY_VERSION = LIBRARY_VERSION_16;
	
	public static final int STATISTICS_VERSION_12 = 1200;
	/**
	 * Statistics have their own version series, independent of the library constants even though
	 * the value equals LIBRARY_VERSION_12.
	 */
	public static final int STATISTICS_VERSION = STATISTICS_VERSION_12;
	
	/**
	 * Lists every library version constant in ascending order. Arrays.asList gives a fixed-size
	 * list, so add and remove throw.
	 */
	public static List<Integer> ALL_VERSIONS = Arrays.asList(ORIG_LIBRARY_VERSION, LIBRARY_VERSION_12, LIBRARY_VERSION_13, LIBRARY_VERSION_14, LIBRARY_VERSION_15, LIBRARY_VERSION_152, LIBRARY_VERSION_16);
	
	private final static ConfigurationDal configurationDal = new ConfigurationDal();
	
	private static Configuration configuration = new Configuration();
	private static ListeningStatistics statistics = new ListeningStatistics();
	private static Library library = new Library();
	private static FileDal fileDal = null;
	private static StatisticsDal statisticsDal = null;
	
	public static Configuration getConfiguration() {
		return configuration;
	}

	public static void setConfiguration(Configuration configuration) {
		Repository.configuration = configuration;
	}
	
	public static void loadConfiguration(Context context) {
		// Replaces the reference rather than updating fields, so objects fetched earlier from
		// getConfiguration keep their old values.
		Repository.configuration = Repository.configurationDal.readConfiguration(context);
	}
	
	public static void persistConfiguration(Activity activity) {
		// Saves only the current object; edits made on a configuration that was since replaced are
		// not written.
		Repository.configurationDal.persistConfiguration(activity, Repository.configuration);
	}

	public static Library getLibrary() {
		return library;
	}

	public static void setLibrary(Library library) {
		Repository.library = library;
	}

	public static FileDal getFileDal() {
		return fileDal;
	}

	public static void setFileDal(FileDal fileDal) {
		Repository.fileDal = fileDal;
	}

	public static ConfigurationDal getConfigurationDal() {
		return configurationDal;
	}

	public static StatisticsDal getStatisticsDal() {
		return statisticsDal;
	}

	public static void setStatisticsDal(StatisticsDal statisticsDal) {
		Repository.statisticsDal = statisticsDal;
	}


	public static ListeningStatistics getStatistics() {
		return statistics;
	}

	public static void setStatistics(ListeningStatistics statistics) {
		Repository.statistics = statistics;
	}

}
