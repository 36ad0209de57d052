package com.jalvono.ecp.fm;

import com.jalvono.ecp.api.PlmException;
import com.jalvono.ecp.api.PlmRequest;

/**
 * Client of a PLM file manager: moves the files of a request to the file server.
 */
public interface EcpFmsClient {

    /**
     * Upload the files of the request's document file relations, setting their file ids.
     *
     * @param request the PlmRequest object
     *
     * @exception PlmException thrown if upload process failed
     */
    void uploadFiles(PlmRequest request) throws PlmException;
}
