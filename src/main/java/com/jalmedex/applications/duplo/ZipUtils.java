package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Helper zip service.
 */
public interface ZipUtils {
	/**
	 * Given an existing zip file and a file to update in it, creates a new zip
	 * file with all the entries in the original zip but with the passed in file
	 * included (the entry will update the entry of the same name in the original
	 * zip).
	 * 
	 * @param original
	 *            the original zip file
	 * @param update
	 *            the update file
	 * @return the new zip file
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler update(DataHandler original, DataHandler update)
			throws RemoteException;

	/**
	 * Given an existing zip file and a list of entry indicies creates a new zip
	 * file that contains only those entries.
	 * 
	 * <p>
	 * The index list must be a comma-delimtied list of entry index values where
	 * a value of zero corresponds to the first entry in the zip. The list can
	 * also includes ranges, for instance "0,2-4" would extract the first, third
	 * and fourth entries.
	 * </p>
	 * 
	 * @param zip
	 *            the existing zip file to filter
	 * @param indicies
	 *            the comma-delimited list of entry indicies
	 * @return the new zip file containing only the entries at the required
	 *         indicies
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler filter(DataHandler zip, String indicies)
			throws RemoteException;

	/**
	 * Given an existing zip file and a name pattern, creates a new zip file
	 * that contains only those entries which match the pattern.
	 * 
	 * <p>
	 * The name pattern handles the '*' wildcard, for instance if a zip
	 * containing files with the following names "dog.jpg", "dog.txt", "cat.jpg"
	 * and "cat.txt" is passed "*.jpg" for a name then "dog.jpg" and "cat.jpg"
	 * are returned, if the extension is changed to "*.txt" then "dog.txt" and
	 * "cat.txt" are returned.
	 * </p>
	 * 
	 * <p>
	 * Note, no other pattern matching is performed, "c?t.txt" would only be
	 * matched against "c?t.txt" and "cXt.txt" would be matched against "cXt.txt"
	 * (using ? as a wildcard would be an exercise for the reader).
	 * </p>
	 * 
	 * @param zip
	 *            the existing zip file to filter
	 * @param name
	 *            the name pattern used to filter
	 * @return the new zip file containing only the entries matching the name
	 *         pattern
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler filter(DataHandler zip, String indicies, String name)
			throws RemoteException;

	/**
	 * Returns a newly created DataHandler that references a MIME multipart
	 * message created using the entries in the passed in zip.
	 * 
	 * @param zip
	 *            the data handler referencing the zip file
	 * @return the MIME multipart
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler toMIMEMultipart(DataHandler zip) throws RemoteException;

	/**
	 * Convenience method that creates a MIME multipart from a filtered set of
	 * the entries in a zip. The entries are filtered using the same process as
	 * the <code>filter</code> method with a comma-delimited list of entries.
	 * 
	 * @param zip
	 *            the data handler referencing the zip file
	 * @param indicies
	 *            the comma-delimited list of entry indicies
	 * @return the MIME multipart
	 * 
	 * @see #filter(DataHandler,String)
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler toMIMEMultipart(DataHandler zip, String indicies)
			throws RemoteException;

	/**
	 * Convenience method that creates a MIME multipart from a filtered set of
	 * the entries in a zip. The entries are filtered using the same process as
	 * the <code>filter</code> method with a name pattern.
	 * 
	 * @param zip
	 *            the data handler referencing the zip file
	 * @param name
	 *            the name pattern used to filter
	 * @return the MIME multipart
	 * 
	 * @see #filter(DataHandler,String)
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler toMIMEMultipart(DataHandler zip, String indicies,
			String name) throws RemoteException;
}
