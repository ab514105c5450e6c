package com.syvaria.home.launcher;

/**
 * The calculator entry of the box: hands on to the calculator app chosen for this device.
 */
public class CalculatorActivity extends AppSubBaseActivity {
}
