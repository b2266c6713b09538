/*
 * Provides the RestTemplate bean used to call the storage server, set up so request bodies such as
 * uploaded file streams are written out as they are produced.
 */
package de.braretix.drive.filepersistence.common.impl;

import de.braretix.drive.filepersistence.common.DriveFilePersistenceRestOperations;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Rest template that does not buffer requests
 */
@Service
public class DriveFilePersistenceRestTemplate extends RestTemplate implements DriveFilePersistenceRestOperations {

    /**
     * With buffering left on, SimpleClientHttpRequestFactory would copy the whole multipart body
     * into memory before sending, so a large upload would occupy its full size in heap.
     */
    public DriveFilePersistenceRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setBufferRequestBody(false); // don't buffer, used for streaming
        setRequestFactory(requestFactory);
    }
}
