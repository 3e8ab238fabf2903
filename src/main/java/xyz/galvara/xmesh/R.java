package xyz.galvara.xmesh;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f05005f;
        public static int ic_fg = 0x7f050060;
        public static int nav_tint = 0x7f0502ef;
    }
    public static final class drawable {
        private drawable() {}
        public static int card_bg = 0x7f070081;
        public static int ic_launcher = 0x7f070091;
        public static int ic_nav_dash = 0x7f070099;
        public static int ic_nav_devices = 0x7f07009a;
        public static int ic_nav_files = 0x7f07009b;
        public static int ic_nav_more = 0x7f07009c;
        public static int ic_nav_topo = 0x7f07009d;
        public static int pill_off = 0x7f0700e8;
        public static int pill_on = 0x7f0700e9;
    }
    public static final class id {
        private id() {}
        public static int autoReceive = 0x7f080057;
        public static int bottomNav = 0x7f08005f;
        public static int chosenFile = 0x7f080073;
        public static int configAccount = 0x7f08007d;
        public static int configMessage = 0x7f08007e;
        public static int connectButton = 0x7f080080;
        public static int content = 0x7f080083;
        public static int copyIp = 0x7f080088;
        public static int dashExit = 0x7f080090;
        public static int dashIp = 0x7f080091;
        public static int dashMessage = 0x7f080092;
        public static int dashName = 0x7f080093;
        public static int dashNetwork = 0x7f080094;
        public static int dashOnline = 0x7f080095;
        public static int dashPhase = 0x7f080096;
        public static int dashRoutes = 0x7f080097;
        public static int dashVersion = 0x7f080098;
        public static int deviceList = 0x7f0800a5;
        public static int deviceName = 0x7f0800a6;
        public static int exitNote = 0x7f0800c6;
        public static int exitSpinner = 0x7f0800c7;
        public static int fileHint = 0x7f0800cc;
        public static int fileMessage = 0x7f0800cd;
        public static int goDevices = 0x7f0800e0;
        public static int goFiles = 0x7f0800e1;
        public static int invite = 0x7f0800fa;
        public static int inviteButton = 0x7f0800fb;
        public static int joinButton = 0x7f0800ff;
        public static int joinInvite = 0x7f080100;
        public static int logText = 0x7f08010d;
        public static int loginButton = 0x7f08010e;
        public static int loginMessage = 0x7f08010f;
        public static int logoutButton = 0x7f080110;
        public static int nav_dash = 0x7f08014d;
        public static int nav_devices = 0x7f08014e;
        public static int nav_files = 0x7f08014f;
        public static int nav_more = 0x7f080150;
        public static int nav_topo = 0x7f080151;
        public static int openAdvanced = 0x7f080167;
        public static int openConfig = 0x7f080168;
        public static int openLogs = 0x7f080169;
        public static int pageRoot = 0x7f08017c;
        public static int password = 0x7f080182;
        public static int peerSpinner = 0x7f080187;
        public static int personalButton = 0x7f080189;
        public static int pickFile = 0x7f08018a;
        public static int registerButton = 0x7f080194;
        public static int routeList = 0x7f08019c;
        public static int saveExit = 0x7f08019e;
        public static int sendFile = 0x7f0801b6;
        public static int topo = 0x7f080202;
        public static int trafficChart = 0x7f080204;
        public static int trafficText = 0x7f080205;
        public static int transferList = 0x7f080206;
        public static int username = 0x7f080217;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int page_advanced = 0x7f0b0068;
        public static int page_config = 0x7f0b0069;
        public static int page_dash = 0x7f0b006a;
        public static int page_devices = 0x7f0b006b;
        public static int page_files = 0x7f0b006c;
        public static int page_login = 0x7f0b006d;
        public static int page_logs = 0x7f0b006e;
        public static int page_more = 0x7f0b006f;
        public static int page_topo = 0x7f0b0070;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }
    public static final class style {
        private style() {}
        public static int AmberButton = 0x7f110002;
        public static int GhostButton = 0x7f110123;
        public static int Theme_XYdzw = 0x7f110276;
    }
}
