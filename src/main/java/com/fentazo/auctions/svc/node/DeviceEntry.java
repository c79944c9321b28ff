/*
 * Device registration body; platform starts as android unless it is overwritten before sending.
 */
package com.fentazo.auctions.svc.node;

public class DeviceEntry {
    public String registration_id;
    public String platform = "android";
}
