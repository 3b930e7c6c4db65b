/*
 * Starts an embedded Apache Directory Server Service from an XML configuration, given either as a
 * path or as a Spring Resource that is turned into an absolute file path. Spring calls
 * afterPropertiesSet after the properties are set, while main and start give a manual route. Both
 * create a new Service, initialise it with the config path and start it. A path set directly takes
 * precedence over the resource.
 */
package org.lantario.ldap;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.directory.server.Service;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * Start the Apache Directory Server Up 
 */
public class StartDirectoryService implements InitializingBean {

	private static final Log log = LogFactory.getLog(StartDirectoryService.class);

	/*
	 * Path to the xml configuration e.g apacheds.xml
	 */
	private String xmlConfig;
	
	/*
	 *  Instead of passing the path to the xml configuration we can pass a resource
	 */
	private Resource xmlConfigResource;


	public void afterPropertiesSet() throws Exception {

		// The resource is resolved only when no path was set, and the result is stored, so a later
		// call reuses that path.
		if (this.xmlConfig == null && this.xmlConfigResource != null) {
			File xmlConfigFile = xmlConfigResource.getFile();
			this.xmlConfig = xmlConfigFile.getAbsolutePath();
		}

		Service service = new Service();
		service.init(null, new String[] { this.xmlConfig });
		service.start();
	}

	public static void main(String[] args) {
		StartDirectoryService service = new StartDirectoryService();
		try {

			// The path is relative to the working directory, so main expects to be run from the
			// module root.
			service.setXmlConfig("src/main/resources/apacheds.xml");
			service.start();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void start() {
		if (this.xmlConfig == null && this.xmlConfigResource != null) {
			File xmlConfigFile = null;
			try {
				xmlConfigFile = xmlConfigResource.getFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.xmlConfig = xmlConfigFile.getAbsolutePath();
		}

		Service service = new Service();
		try {
			// Unlike afterPropertiesSet, start logs an init failure instead of propagating it, and
			// execution continues to service.start().
			service.init(null, new String[] { this.xmlConfig });
		} catch (Exception e) {
			log.error("Error Starting Directory Service ", e);
		}
		service.start();
	}

	public String getXmlConfig() {
		return xmlConfig;
	}

	public void setXmlConfig(String xmlConfig) {
		this.xmlConfig = xmlConfig;
	}

	public Resource getXmlConfigResource() {
		return xmlConfigResource;
	}

	public void setXmlConfigResource(Resource xmlConfigResource) {
		this.xmlConfigResource = xmlConfigResource;
	}
}
