/*
 * Rebuilds MongoDBDataSource from a JNDI Reference. The class address must equal the data source
 * class name, and the _url address supplies the URL for a new instance bound to the driver class.
 */
package cdata.jdbc.mongodb;

import GaldeTor.DriverSQLException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class MongoDBDataSourceObjectFactory implements ObjectFactory {

	public Object getObjectInstance(Object ref, Name name, Context nameCtx, Hashtable env) throws Exception {
		try {
			Reference reference = (Reference) ref;

			RefAddr addr = reference.get("class");
			if (null == addr) {
				throw new DriverSQLException("Invalid DataSource Reference.");
			}

			String className = (String) addr.getContent();
			if (null == className) {
				throw new DriverSQLException("Invalid DataSource Reference.");
			}

			if (!className.equals("cdata.jdbc.mongodb.MongoDBDataSource")) {
				throw new DriverSQLException("Invalid MongoDBDataSource Reference.");
			}

			String url = (String) reference.get("_url").getContent();
			return new MongoDBDataSource("cdata.jdbc.mongodb.MongoDBDriver", url);
		} catch (Exception e) {
			throw new DriverSQLException("Invalid MongoDBDataSource Reference.");
		}
	}
}
