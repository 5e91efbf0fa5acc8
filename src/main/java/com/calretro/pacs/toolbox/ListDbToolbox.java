package com.calretro.pacs.toolbox;

import com.calretro.pacs.modules.gwt.descriptors.list.ListType;
import com.calretro.pacs.modules.gwt.exception.EPException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored lists (table IM_LIST): an owner (a user, or "#group" for a group's list), a name, a
 * type, and the folder holding the list, if any.
 */
public class ListDbToolbox {

	/** Whether the list is held in a folder. */
	public static boolean isContained( String owner, String listName ) throws EPException {
		return exists( "select 1 from IM_LIST where LUSR = ? and LLST = ? and FLDR is not null", owner, listName );
	}

	public static boolean existsList( ListType type, String owner, String listName ) throws EPException {
		return exists( "select 1 from IM_LIST where LUSR = ? and LLST = ? and LTYP = ?", owner, listName, type.getLegacyType() );
	}

	/** {owner, name} of the user's lists of a type and, withGroupLists, of the user's groups. */
	public static List<String[]> getLists( ListType type, String userId, boolean withGroupLists ) throws EPException {
		String sql = "select LUSR, LLST from IM_LIST where LTYP = ? and ( LUSR = ?"
				+ ( withGroupLists ? " or LUSR in ( select concat( '#', AGROUP ) from " + IMEnvBase.getEnv( "ACCESSTBL" ) + " where USERID = ? )" : "" )
				+ " ) order by LUSR, LLST";
		List<String[]> lists = new ArrayList<>();
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			ps.setInt( 1, type.getLegacyType() );
			ps.setString( 2, userId );
			if ( withGroupLists )
				ps.setString( 3, userId );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() )
					lists.add( new String[] { rs.getString( 1 ), rs.getString( 2 ) } );
			}
		} catch ( SQLException e ) {
			throw new EPException( e );
		}
		return lists;
	}

	private static boolean exists( String sql, Object... params ) throws EPException {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ )
				ps.setObject( i + 1, params[i] );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next();
			}
		} catch ( SQLException e ) {
			throw new EPException( e );
		}
	}
}
