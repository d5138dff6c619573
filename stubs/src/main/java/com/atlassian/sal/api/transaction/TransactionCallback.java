// Stand-in for the SAL API: the work run in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
	T doInTransaction();
}
