package com.bbn.roger.policy;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import com.bbn.roger.plugin.exception.RogerInstantiationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Interface to be used for all policy related access.
 *
 */
public interface PolicyManager {


	/**
	 * Obtains a sorted list of all available policies
	 * @return Sorted set containing all policy names
	 */
	public SortedSet<String> listAllPolicies();

	/**
	 * Obtains a sorted list of all available policies by type.
	 * @param policyType policy type selected as a criteria to filter through
	 * the available policies
	 * @return Sorted set containing all policy names for a given policy type,
	 * e.g. Security policies
	 */
	public SortedSet<String> listPoliciesByType(PolicyType policyType);


	/**
	 * Checks if a given policy name is available.
	 * @param policyName name of the policy
	 * @return True if exists, otherwise false
	 */
	public boolean containsPolicy(String policyName);


	/**
	 * Obtains a File object for the stored policy.
	 * @param policyName name of the policy
	 * @return File object for the stored policy
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public File getPolicyAsFile(String policyName) throws IOException,
			URISyntaxException;


	 /**
	  * Obtains a string object for the stored policy.
	  * @param policyName name of the policy
	  * @return String object for the policy
	  * @throws IOException if unable to access the policy
	  * @throws URISyntaxException if unable to construct a URL to the policy file
	  */
	public String getPolicyAsString(String policyName) throws IOException,
			URISyntaxException;


	/**
	 * Obtains a byte[] for the stored policy.
	 * @param policyName name of the policy
	 * @return byte[] for the policy
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public byte[] getPolicyAsBytes(String policyName) throws IOException,
		URISyntaxException;


	/**
	 * Obtains an XML Document for the stored policy.
	 * @param policyName name of the policy
	 * @return Document for the policy
	 * @throws SAXException if unable to generate a document
	 * @throws IOException if unable to access the policy
	 * @throws ParserConfigurationException if unable to obtain a document builder
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public Document getPolicyAsXml(String policyName) throws IOException,
			ParserConfigurationException, SAXException, URISyntaxException;


	/**
	 * Obtains an XML Document for
	 * the stored policy using provided document builder.
	 * @param policyName name of the policy
	 * @param docBuilder document builder to use for generating the policy
	 * @return Document for the policy
	 * @throws SAXException if unable to generate a document
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public Document getPolicyAsXml(String policyName, DocumentBuilder docBuilder)
			throws SAXException, IOException, URISyntaxException;


	/**
	 * Obtains a JsonNode for the stored policy.
	 * @param policyName name of the policy
	 * @return JsonNode object for the policy
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public JsonNode getPolicyAsJsonNode(String policyName) throws IOException,
			URISyntaxException;


	/**
	 * Obtains a Java Object of the provided type by deserializing the JSON policy
	 * content.
	 * @param policyName name of the policy
	 * @param objectType type of the object to use for deserialization
	 * @return Java Object of the provided type
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException  if unable to construct a URL to the policy file
	 */
	public <T> T getPolicyAsJsonObject(String policyName, Class<T> objectType)
			throws IOException, URISyntaxException;


	/**
	 * Obtains a Java Object of the provided type by deserializing the YAML policy
	 * content. The object type should match the setup of the yaml file.
	 * @param policyName name of the policy
	 * @param objectType type of the object to use for deserialization
	 * @return Java Object of the provided type
	 * @throws IOException  if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public <T> T getPolicyAsYamlObject(String policyName, Class<T> objectType)
			throws IOException, URISyntaxException;


	/**
	 * Updates an existing policy or creates a new one in the policy manager using
	 * the provided string object.
	 * @param policyName name of the policy
	 * @param policy string object to use for updating or creating the policy
	 * @return True if successfully updated the policy, otherwise false
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public boolean updatePolicyAsString(String policyName, String policy)
			throws IOException, URISyntaxException;


	/**
	 * Updates an existing policy or creates a new one in the policy manager using
	 * the provided byte[] for the policy.
	 * @param policyName name of the policy
	 * @param policy byte[] to use for updating or creating the policy
	 * @return True if successfully updated the policy, otherwise false
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public boolean updatePolicyAsBytes(String policyName, byte[] policy)
			throws IOException, URISyntaxException;


	/**
	 * Updates an existing policy or creates a new one in the policy manager using
	 * the provided XML document corresponding to the {@link org.w3c.dom.Document}
	 * for policies.
	 * @param policyName name of the policy
	 * @param policy XML document to use for updating or creating the policy
	 * @return True if successfully updated the policy, otherwise false
	 * @throws IOException if unable to access the policy
	 * @throws TransformerException if unable to write the XML to string
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public boolean updatePolicyAsXml(String policyName, Document policy)
			throws IOException, TransformerException, URISyntaxException;


	/**
	 * Updates an existing policy or creates a new one in the policy manager using
	 * the provided Java object of the specified type corresponding to applicable
	 * policies
	 * @param policyName name of the policy
	 * @param policy object to use for updating or creating the policy in Json
	 * @return True if successfully updated the policy, otherwise false
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public <T> boolean updatePolicyAsJson(String policyName, T policy)
			throws IOException, URISyntaxException;


	/**
	 * Updates an existing policy or creates a new one in the policy manager using
	 * the provided Java object of the specified type corresponding to applicable
	 * policies
	 * @param policyName name of the policy
	 * @param policy object to use for updating or creating the policy in Yml
	 * @return True if successfully updated the policy, otherwise false
	 * @throws IOException if unable to access the policy
	 * @throws URISyntaxException if unable to construct a URL to the policy file
	 */
	public <T> boolean updatePolicyAsYaml(String policyName, T policy)
			throws IOException, URISyntaxException;


	/**
	 * Updates index of available applicable policies.
	 * @param policyName name of each policy that match the filter
	 * @param policyType type of each policy that match the filter
	 * @param searchPattern search pattern to be used for filtering
	 * @param type type of the policy content
	 * @throws IOException if unable to access the policy
	 */
	public void updateIndex(String policyName, PolicyType policyType, String searchPattern,
			Class type) throws IOException;

	/** Loads the configured policies; called once after the manager is configured. */
	public void initialize() throws RogerInstantiationException;

	/** Forgets every policy. */
	public void clear();
}
