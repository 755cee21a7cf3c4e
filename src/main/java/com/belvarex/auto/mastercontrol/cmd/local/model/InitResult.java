package com.belvarex.auto.mastercontrol.cmd.local.model;

/**
 * The MCU's reply to the init request.
 */
public class InitResult extends CodeResult {
}
