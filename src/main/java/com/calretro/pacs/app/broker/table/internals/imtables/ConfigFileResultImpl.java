package com.calretro.pacs.app.broker.table.internals.imtables;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// -----------------------------------------------------------------------
// ConfigFileResultImpl: the rows of a list file (one value a line) as a
// result with one field
// -----------------------------------------------------------------------
public class ConfigFileResultImpl
{
    private final String m_field;
    private final List<String> m_rows = new ArrayList<String>();
    private int m_pos = -1;

    /**
     * @param dir the folder of the file; null means the configuration folder (CONF)
     * @param skipEmpty true: rows are trimmed and empty rows left out
     * @param sort true: rows sorted, else in file order
     */
    public ConfigFileResultImpl(String field, String fileName, String dir, boolean skipEmpty, boolean sort)
    {
        m_field = field;
        File file = new File(dir != null ? dir : IMEnvBase.getEnv("CONF"), fileName);
        try
        {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                if (skipEmpty)
                    line = line.trim();
                if (!skipEmpty || line.length() > 0)
                    m_rows.add(line);
            }
        }
        catch (IOException e)
        {
            // an absent or unreadable file gives no rows
        }
        if (sort)
            Collections.sort(m_rows);
    }

    public int countAll(Session session)
    {
        return m_rows.size();
    }

    /** Moves to the next row; false after the last one. */
    public boolean next(Session session)
    {
        if (m_pos + 1 >= m_rows.size())
            return false;
        m_pos++;
        return true;
    }

    /** @return the current row's value, or null for another field or before the first row */
    public String getValue(Session session, String field)
    {
        return m_field.equals(field) && m_pos >= 0 ? m_rows.get(m_pos) : null;
    }
}
