/*
 * Exposes GSDataClient calls as static entry points that take plain strings and ints. Each wrapper
 * catches every exception, so a bad JSON string or a missing game record is silently dropped
 * instead of failing the caller.
 */
package com.sylelor.sdk;

public class GSDataClientNative {
    private static void setLoginAccount(String accountID)
    {
        try
        {
            GSDataClient.login(accountID);
        }
        catch(Exception ignored){}
    }

    private static void setRoomID(String JSONString)
    {
        try
        {
            // Room JSON starts or resumes a game_record, depending on whether its room_id matches
            // the cached record.
            GSDataClient.gameStart(JSONString);
        }
        catch(Exception ignored){}
    }

    private static void setGameFinish(String JSONString)
    {
        try
        {
            // Without an earlier setRoomID there is no cached game record, so the exception is
            // swallowed and nothing is queued.
            GSDataClient.gameFinish(JSONString);
        }catch(Exception ignored){}
    }

    private static void setSceneStartName(String sceneName)
    {
        try
        {
            GSDataClient.sceneStart(sceneName);
        }
        catch(Exception ignored){}
    }

    private static void setSceneEnd()
    {
        try{
            GSDataClient.sceneEnd();
        }
        catch(Exception ignored){}
    }
    public static void setLostConnection()
    {

    }

    public static void setPurchaseFlag(int purchaseFlag){
        // Only 0 and 1 produce events (purchase_cancel and purchase); every other flag value is
        // ignored.
        switch(purchaseFlag){
            case 0:
                try
                {
                  GSDataClient.addEvent("purchase_cancel");
                }
                catch(Exception ignored){}
                break;
            case 1:
                try
                {
                    GSDataClient.addEvent("purchase");
                }
                catch(Exception ignored){}
                break;
        }
    }
}
