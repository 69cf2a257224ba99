/*
 * Holds the device histogram report as two blocks of identical shape, a short-time one and a
 * long-time one, each built from six groups: time, temperature, measurement, network, battery and
 * wake-up counters. Every constructor creates its nested objects, so a new result prints all zeros
 * instead of failing on a null. Printing runs top-down: the outer ToString calls each block's
 * ToString, which calls each group's ToString in a fixed order and joins the text. Reserved fields
 * are kept in each group but are never printed.
 */
package com.quatatec.spm;

/**
 * The constructor sets MsgType to 40 (MT_HIST_RESULT) after building both blocks.
 */
public class BlufiCustomSPMDataHistResult extends BlufiCustomSPMDataBase {

    /**
     * Each result owns its own pair of blocks, and each block owns its own six group objects, so
     * no instances share state.
     */
    public BlufiCustomSPMDataShortHist ShortHist;
    public BlufiCustomSPMDataLongHist LongHist;

    /**
     * Creating both blocks here is what lets ToString run on a new instance; if either field is
     * later set to null, ToString throws NullPointerException.
     */
    public BlufiCustomSPMDataHistResult()
    {
        ShortHist = new BlufiCustomSPMDataShortHist();
        LongHist = new BlufiCustomSPMDataLongHist();

        MsgType = (byte) MessageType.MT_HIST_RESULT.ordinal();
    }

    /**
     * Spelled with a capital T, so it does not override Object.toString and runs only when called
     * by name; passing the object to println or string concatenation gives the default
     * class-and-hash text instead. The result is a line break, then the short block's text, then
     * the long block's text.
     */
    public String ToString()
    {
        String StrRep = "";

        // Replaces the empty start value, so the text always begins with one line break before the
        // short block heading.
        StrRep = "\n";
        StrRep = StrRep + ShortHist.ToString();
        StrRep = StrRep + LongHist.ToString();

        return StrRep;
    }

    /**
     * Time totals for one period; each of the three printed values gets an s suffix, so
     * TotAwakeTime 3600 prints as TotTimeAwake: 3600s.
     */
    public static class BlufiCustomSPMDataTimeHist
    {
        // Definitions of the SPM histogram log.

        public int TotAwakeTime;
        public int TimeInSleep;
        public int TimeInBleMode;

        /**
         * Reserved1 to Reserved5 are held in the object but left out of ToString.
         */
        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;
        public int Reserved5;

        /**
         * Every field starts at 0 so that a group the device has not filled still prints.
         */
        public BlufiCustomSPMDataTimeHist() {
            TotAwakeTime = 0;
            TimeInSleep = 0;
            TimeInBleMode = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
            Reserved5 = 0;
        }

        /**
         * Builds a heading line and three value lines; the last value ends with two line breaks,
         * which leaves a blank line before the next group.
         */
        public String ToString()
        {
            String StrRep = "";

            StrRep =              " --- Time ---\n";
            StrRep = StrRep + String.format(" TotTimeAwake:    %ds\n", TotAwakeTime);
            StrRep = StrRep + String.format(" TotTimeInSleep:  %ds\n", TimeInSleep);
            StrRep = StrRep + String.format(" TotTimeInBlemode:%ds\n\n", TimeInBleMode);

            return StrRep;
        }
    }

    /**
     * Temperature values for one period, held as floats and printed with one decimal and a °C
     * suffix.
     */
    public static class BlufiCustomSPMDataTempHist
    {
        public float AvgTemp;
        public float MaxTemp;
        public float MinTemp;

        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;
        public int Reserved5;

        public BlufiCustomSPMDataTempHist() {
            AvgTemp = 0;
            MaxTemp = 0;
            MinTemp = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
            Reserved5 = 0;
        }

        public String ToString()
        {
            String StrRep = "";

            StrRep =              " --- Temperature ---\n";
            // %.1f rounds to one decimal, so 23.46 prints as 23.5°C; String.format uses the
            // default locale, so the decimal mark can be a comma on some devices.
            StrRep = StrRep + String.format(" AvgTemp: %.1f°C\n", AvgTemp);
            StrRep = StrRep + String.format(" MaxTemp: %.1f°C\n", MaxTemp);
            StrRep = StrRep + String.format(" MinTemp: %.1f°C\n\n", MinTemp);

            return StrRep;
        }
    }

    /**
     * Success and failure counts for one period; only these two are printed, the six reserved
     * fields are not.
     */
    public static class BlufiCustomSPMDataMeasHist
    {
        public int SuccMeasCnt;
        public int FailMeasCnt;

        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;
        public int Reserved5;
        public int Reserved6;

        public BlufiCustomSPMDataMeasHist() {
            SuccMeasCnt = 0;
            FailMeasCnt = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
            Reserved5 = 0;
            Reserved6 = 0;
        }

        public String ToString()
        {
            String StrRep = "";

            // Value lines in this group are indented by two spaces, while the other groups use
            // one.
            StrRep =              " --- Measure ---\n";
            StrRep = StrRep + String.format("  SuccMeasCnt: %d\n", SuccMeasCnt);
            StrRep = StrRep + String.format("  FailMeasCnt: %d\n\n", FailMeasCnt);

            return StrRep;
        }
    }

    /**
     * Connection figures for one period: times printed with an s suffix, LTE and Wi-Fi signal
     * values and success and failure counts printed as bare integers.
     */
    public static class BlufiCustomSPMDataConHist
    {
        public int AvgConTime;
        public int MaxConTime;
        public int MinConTime;

        public int AvgLteRssi;
        public int MaxLteRssi;
        public int MinLteRssi;

        public int AvgWifiRssi;
        public int MaxWifiRssi;
        public int MinWifiRssi;

        public int SuccConCnt;
        public int FailedConCnt;

        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;

        public BlufiCustomSPMDataConHist() {
            AvgConTime = 0;
            MaxConTime = 0;
            MinConTime = 0;
            AvgLteRssi = 0;
            MaxLteRssi = 0;
            MinLteRssi = 0;
            AvgWifiRssi = 0;
            MaxWifiRssi = 0;
            MinWifiRssi = 0;
            SuccConCnt = 0;
            FailedConCnt = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
        }

        public String ToString()
        {
            String StrRep = "";

            StrRep =                " --- Network ---\n";
            // Time values get the s suffix, so MaxConTime 12 prints as MaxConTime: 12s; the signal
            // lines below have no unit.
            StrRep = StrRep + String.format(" AvgConTime:   %ds\n", AvgConTime);
            StrRep = StrRep + String.format(" MaxConTime:   %ds\n", MaxConTime);
            StrRep = StrRep + String.format(" MinConTime:   %ds\n", MinConTime);

            StrRep = StrRep + String.format(" AvgLteRssi:   %d\n", AvgLteRssi);
            StrRep = StrRep + String.format(" MaxLteRssi:   %d\n", MaxLteRssi);
            StrRep = StrRep + String.format(" MinLteRssi:   %d\n", MinLteRssi);

            StrRep = StrRep + String.format(" AvgWifiRssi:  %d\n", AvgWifiRssi);
            StrRep = StrRep + String.format(" MaxWifiRssi:  %d\n", MaxWifiRssi);
            StrRep = StrRep + String.format(" MinWifiRssi:  %d\n", MinWifiRssi);

            StrRep = StrRep + String.format(" SuccConCnt:   %d\n", SuccConCnt);
            StrRep = StrRep + String.format(" FailedConCnt: %d\n\n", FailedConCnt);

            return StrRep;
        }
    }

    /**
     * Battery figures for one period: three float values printed with two decimals and a V suffix,
     * plus an integer replacement count.
     */
    public static class BlufiCustomSPMDataBatHist
    {
        public float AvgADCValue;
        public float MaxADCValue;
        public float MinADCValue;

        public int ReplaceCnt;
        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;

        public BlufiCustomSPMDataBatHist() {
            AvgADCValue = 0;
            MaxADCValue = 0;
            MinADCValue = 0;
            ReplaceCnt = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
        }

        public String ToString()
        {
            String StrRep = "";

            StrRep =                " --- Battery ---\n";
            // %.2f rounds to two decimals, so 3.14159 prints as 3.14V, again with a
            // locale-dependent decimal mark.
            StrRep = StrRep + String.format(" AvgADCValue: %.2fV\n", AvgADCValue);
            StrRep = StrRep + String.format(" MaxADCValue: %.2fV\n", MaxADCValue);
            StrRep = StrRep + String.format(" MinADCValue: %.2fV\n", MinADCValue);

            StrRep = StrRep + String.format(" ReplaceCnt:  %d\n\n", ReplaceCnt);

            return StrRep;
        }
    }

    /**
     * Ten counters for wake-up and reset causes over one period, each printed as a bare integer;
     * the six reserved fields are not printed.
     */
    public static class BlufiCustomSPMDataWakeHist
    {
        public int ExtButtonWakeCnt;
        public int IntButtonWakeCnt;
        public int TimerWakeCnt;
        public int PwrOnRstCnt;
        public int BrownoutRstCnt;
        public int IntWdtRstCnt;
        public int PanicRstCnt;
        public int SwRstCnt;
        public int TaskWdtRstCnt;
        public int WdtRstCnt;

        public int Reserved1;
        public int Reserved2;
        public int Reserved3;
        public int Reserved4;
        public int Reserved5;
        public int Reserved6;

        public BlufiCustomSPMDataWakeHist() {
            ExtButtonWakeCnt = 0;
            IntButtonWakeCnt = 0;
            TimerWakeCnt = 0;
            PwrOnRstCnt = 0;
            BrownoutRstCnt = 0;
            IntWdtRstCnt = 0;
            PanicRstCnt = 0;
            SwRstCnt = 0;
            TaskWdtRstCnt = 0;
            WdtRstCnt = 0;
            Reserved1 = 0;
            Reserved2 = 0;
            Reserved3 = 0;
            Reserved4 = 0;
            Reserved5 = 0;
            Reserved6 = 0;
        }

        public String ToString()
        {
            String StrRep = "";

            StrRep =                " --- Wakeup ---\n";
            StrRep = StrRep + String.format(" ExtButtonWakeCnt: %d\n", ExtButtonWakeCnt);
            StrRep = StrRep + String.format(" IntButtonWakeCnt: %d\n", IntButtonWakeCnt);
            StrRep = StrRep + String.format(" TimerWakeCnt:     %d\n", TimerWakeCnt);

            StrRep = StrRep + String.format(" PwrOnRstCnt:      %d\n", PwrOnRstCnt);
            StrRep = StrRep + String.format(" BrownoutRstCnt:   %d\n", BrownoutRstCnt);
            StrRep = StrRep + String.format(" IntWdtRstCnt:     %d\n", IntWdtRstCnt);

            StrRep = StrRep + String.format(" PanicRstCnt:      %d\n", PanicRstCnt);
            StrRep = StrRep + String.format(" SwRstCnt:         %d\n", SwRstCnt);
            StrRep = StrRep + String.format(" TaskWdtRstCnt:    %d\n", TaskWdtRstCnt);

            StrRep = StrRep + String.format(" WdtRstCnt:        %d\n\n", WdtRstCnt);

            return StrRep;
        }
    }

    /**
     * Short-time block: six groups printed under the heading - Short time hist log -.
     */
    public static class BlufiCustomSPMDataShortHist
    {
        public BlufiCustomSPMDataTimeHist Time;
        public BlufiCustomSPMDataTempHist Temperature;
        public BlufiCustomSPMDataMeasHist Measure;
        public BlufiCustomSPMDataConHist Network;
        public BlufiCustomSPMDataBatHist Battery;
        public BlufiCustomSPMDataWakeHist Wakeup;
        
        /**
         * Each group is created fresh here, so this block never shares a group object with the
         * long block.
         */
        public BlufiCustomSPMDataShortHist()
        {
            Time = new BlufiCustomSPMDataTimeHist();
            Temperature = new BlufiCustomSPMDataTempHist();
            Measure = new BlufiCustomSPMDataMeasHist();
            Network = new BlufiCustomSPMDataConHist();
            Battery = new BlufiCustomSPMDataBatHist();
            Wakeup = new BlufiCustomSPMDataWakeHist();
        }
        
        /**
         * Prints the groups in the fixed order Time, Temperature, Measure, Network, Battery,
         * Wakeup; reordering these lines reorders the output.
         */
        public String ToString()
        {
            String StrRep = "";

            StrRep = "- Short time hist log -\n";
            StrRep = StrRep + Time.ToString();
            StrRep = StrRep + Temperature.ToString();
            StrRep = StrRep + Measure.ToString();
            StrRep = StrRep + Network.ToString();
            StrRep = StrRep + Battery.ToString();
            StrRep = StrRep + Wakeup.ToString();

            return StrRep;
        }
    }

    /**
     * Same shape and group order as the short block, differing only in its heading; declared
     * private, so code outside BlufiCustomSPMDataHistResult cannot name this type.
     */
    private static class BlufiCustomSPMDataLongHist
    {
        public BlufiCustomSPMDataTimeHist Time;
        public BlufiCustomSPMDataTempHist Temperature;
        public BlufiCustomSPMDataMeasHist Measure;
        public BlufiCustomSPMDataConHist Network;
        public BlufiCustomSPMDataBatHist Battery;
        public BlufiCustomSPMDataWakeHist Wakeup;
        
        public BlufiCustomSPMDataLongHist()
        {
            Time = new BlufiCustomSPMDataTimeHist();
            Temperature = new BlufiCustomSPMDataTempHist();
            Measure = new BlufiCustomSPMDataMeasHist();
            Network = new BlufiCustomSPMDataConHist();
            Battery = new BlufiCustomSPMDataBatHist();
            Wakeup = new BlufiCustomSPMDataWakeHist();
        }
        
        public String ToString()
        {
            String StrRep = "";

            // Only this heading line tells the long block apart from the short block in the
            // printed text.
            StrRep = "- Long time hist log -\n";
            StrRep = StrRep + Time.ToString();
            StrRep = StrRep + Temperature.ToString();
            StrRep = StrRep + Measure.ToString();
            StrRep = StrRep + Network.ToString();
            StrRep = StrRep + Battery.ToString();
            StrRep = StrRep + Wakeup.ToString();

            return StrRep;
        }
    }
}
