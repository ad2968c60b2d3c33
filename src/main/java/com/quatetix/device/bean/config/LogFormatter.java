/*
 * Formats a log record as a timestamped line with its level in brackets and the formatted message,
 * followed by the stack trace of any attached exception.
 */
package com.quatetix.device.bean.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, message, then the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is made for each record, so concurrent format calls never share
		// its mutable state.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(" [").append(record.getLevel()).append("] ");
		// formatMessage fills in the record's parameters before the line separator ends the first
		// line.
		sb.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
