// Stand-in for the request security filter that the code expects in front of it (not available
// here): it keeps the current request in a ThreadLocal for SecurityUtil, and parses a multipart
// POST with commons-fileupload: its files go to request attribute MULTIPART_FORM_REQUEST (a list
// of UploadedFileItem) and its text fields become the parameters of a request that no longer
// looks multipart. As the host does, it runs each request's database work in one transaction,
// committed when the request ends and rolled back when it fails.
package com.adventnet.iam.security;

import com.adventnet.persistence.DataAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityFilter implements Filter {
    /** The largest file a request may upload. */
    private static final long MAX_FILE_SIZE = 10L * 1024 * 1024;

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        List<FileItem> items = Collections.emptyList();
        if (ServletFileUpload.isMultipartContent(httpRequest)) {
            try {
                // Threshold 0: every non-empty file goes to a temporary file.
                items = new ServletFileUpload(new DiskFileItemFactory(0, null)).parseRequest(httpRequest);
            } catch (FileUploadException e) {
                throw new ServletException("Unreadable multipart request", e);
            }
            httpRequest = new MultipartRequest(httpRequest, items);
        }
        SecurityUtil.CURRENT_REQUEST.set(httpRequest);
        UserTransaction transaction = DataAccess.getUserTransaction();
        boolean served = false;
        try {
            transaction.begin();
            chain.doFilter(httpRequest, response);
            served = true;
        } catch (NotSupportedException | SystemException e) {
            throw new ServletException("No transaction for the request", e);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
            for (FileItem item : items) {
                item.delete();
            }
            endTransaction(transaction, served);
        }
    }

    public void destroy() {
    }

    /** Ends whatever the request left open: commits it when the request was served, else rolls it back. */
    private static void endTransaction(UserTransaction transaction, boolean commit) throws ServletException {
        try {
            while (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
                if (commit) {
                    transaction.commit();
                } else {
                    transaction.rollback();
                }
            }
        } catch (Exception e) {
            throw new ServletException("The request's transaction could not be ended", e);
        }
    }

    /** A parsed multipart request: the query's parameters and the text fields, with the files as an attribute. */
    private static class MultipartRequest extends HttpServletRequestWrapper {
        private final Map<String, String[]> parameters;

        MultipartRequest(HttpServletRequest request, List<FileItem> items) throws IOException {
            super(request);
            parameters = new LinkedHashMap<>(request.getParameterMap());
            ArrayList<UploadedFileItem> files = new ArrayList<>();
            for (FileItem item : items) {
                if (item.isFormField()) {
                    String[] values = parameters.getOrDefault(item.getFieldName(), new String[0]);
                    values = Arrays.copyOf(values, values.length + 1);
                    values[values.length - 1] = item.getString("UTF-8");
                    parameters.put(item.getFieldName(), values);
                } else {
                    files.add(new UploadedFileItem((DiskFileItem) item, item.getSize() <= MAX_FILE_SIZE ? null
                        : new UploadedFileItem.UploadException(item.getName() + " is larger than " + MAX_FILE_SIZE + " bytes", UploadedFileItem.UploadException.FILE_TOO_LARGE)));
                }
            }
            request.setAttribute("MULTIPART_FORM_REQUEST", files);
        }

        public String getContentType() {
            return "application/x-www-form-urlencoded";
        }

        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null ? null : values[0];
        }

        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }

        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters);
        }

        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }
    }
}
