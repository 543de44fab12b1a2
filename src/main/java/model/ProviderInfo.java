package model;

/**
 * Data of the payment request being paid: operation id ("companyId-messageId"), the provider's
 * payment gateway (paycomet, abanca, fiservmx, ...), the provider's code and the user the gateway
 * knows.
 */
public class ProviderInfo {
	public String operationId;
	public String gateway;
	public String providerCode;
	public String user;
}
