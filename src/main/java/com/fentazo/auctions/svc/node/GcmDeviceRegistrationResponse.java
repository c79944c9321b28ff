/*
 * Server answer for a device registration, holding its id and registration id.
 */
package com.fentazo.auctions.svc.node;

public class GcmDeviceRegistrationResponse extends GenericServerResponse {
    public String id;
    public String registration_id;
}
