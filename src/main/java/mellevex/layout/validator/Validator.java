package mellevex.layout.validator;

import mellevex.layout.datasource.LayoutDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors of checkMandatory for the record of one data source.
 */
public class Validator {

	private final LayoutDataSource m_dataSource;
	private final List<String> m_errors = new ArrayList<>();

	public Validator( LayoutDataSource dataSource ) {
		m_dataSource = dataSource;
	}

	public LayoutDataSource getDataSource() {
		return m_dataSource;
	}

	public void addError( String message ) {
		m_errors.add( message );
	}

	public List<String> getErrors() {
		return m_errors;
	}
}
