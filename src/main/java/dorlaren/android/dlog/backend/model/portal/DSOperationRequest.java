package dorlaren.android.dlog.backend.model.portal;

/**
 * A data source operation for the portal: which data source, and "add" or "remove".
 */
public class DSOperationRequest {

	private String dataSource;
	private String operationType;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
