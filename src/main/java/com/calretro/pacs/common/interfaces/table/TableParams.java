package com.calretro.pacs.common.interfaces.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The state of a table view: the fields shown (empty: all), the sort, the filters (field to
 * value, matched as a prefix), whether deleted rows are shown, and the page.
 */
public class TableParams {

	public List<String> m_fields = new ArrayList<>();
	public String m_sort;
	public boolean m_sortDesc;
	public Properties m_filters = new Properties();
	public boolean m_seeDeleted;
	/** The page shown, from 0. */
	public int m_page;
	public int m_pageSize = 20;
	/** The rows of all pages, set when the rows are read. */
	public int m_rowCount;
}
