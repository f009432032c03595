package syvitec.selvolio.value

/**
 * All members here are process-wide singletons: the const values are inlined at compile time, and
 * the vars hold one shared value for the whole process.
 */
object Constant {

    object Common {
        const val FCM_PUSH_SERVER_URL = "http://push-server.example/user"

        /**
         * 압축 해제 재시도 횟수
         */
        const val UNZIP_RETRY_COUNT = 5

        /**
         * Zip 버퍼 크기
         */
        const val BUFFER = 1024 * 6

        /**
         * Websquare 디렉토리명
         */
        const val WEBSQUAREDIR = "websquare"

        const val IAU_HOME = "hybrid_index.html"

        const val ASSET_ZIP = "www_content.zip"

        /**
         * Network timeout
         */
        const val NETWORK_TIMEOUT = 30000

        const val SELVOLIO_SERVLET = "selvolio"

        /**
         * Font path
         */
        const val FONT_PATH = "native-font"

        /**
         * Android's media scanner skips any directory that contains a file with this name.
         */
        const val NOMEDIA = ".nomedia"

        /***
         * Engine Update None Flag
         */
        const val ENGINE_UPDATE_NONE = 0

        /***
         * Engine Update From Server Flag
         */
        const val ENGINE_UPDATE_FROM_SERVER = 2

        /***
         * Engine Update From Local Asset Flag
         */
        const val ENGINE_UPDATE_FROM_LOCAL = 1

        /**
         * 타이머 주기
         * 단위 = millisecond(1/1000 sec)
         * default = 3000
         */
        const val SECURITY_RESOURCE_TIMER_PERIOD = 3000L
    }

    val timers: Timers get() = Timers

    /**
     * 시간 체크를 위한 변수들
     */
    object Timers {
        /**
         * These start at 0 and are plain shared fields, so any writer in the process overwrites
         * them; nothing here synchronizes access.
         */
        var timeOne: Long = 0L
        var timeTwo: Long = 0L
        var timeThree: Long = 0L
        var timeFour: Long = 0L
        var timeFive: Long = 0L
        var timeSix: Long = 0L
        var timeSeven: Long = 0L
        var timeEight: Long = 0L
        var timeNine: Long = 0L
            /**
             * This private setter applies only to timeNine, so it can be assigned only inside
             * Timers.
             */
            private set
    }
    
    /**
     * This is a mutable process-wide switch that defaults to false.
     */
    object Flags {
        /**
         * JS 수행전 체크 플래그
         * true 이면 js 는 수행하지 않는다.
         */
        var IAU_SKIP_OTHERS_JS = false
    }

    /**
     * Stored entries are found only by these exact strings, so renaming a value hides data already
     * saved under the old name.
     */
    object Preference {
        object Table {
            const val HYBRIDDATA = "hybridData"
        }

        object Key {
            const val APPVERSION = "appVersion"
            const val CUSTOMUPDATEETAG = "customUpdateEtag"
            const val ENGINEVERSION = "engineVersion"
            const val LOCALRESOURCEHASH = "localResourceHash"
            const val DENIEDPERMISSIONS = "deniedpermissions"
            const val ASSETZIPCHECKSUM = "assetZipCheckSum"
            const val STARTPAGEFIRSTLOADED = "startPageFirstLoaded"
            /**
             * The stored key is "firstrefresh", not the constant's name, and must stay as is to
             * read existing entries.
             */
            const val DOWNLOADREFRESHZIP = "firstrefresh"
            const val HYBRIDVERSION = "hybridVersion"
            const val PATCHNUMBER = "patchNumber"
            const val REFRESHHASH = "refreshTableHash"
        }
    }

}
