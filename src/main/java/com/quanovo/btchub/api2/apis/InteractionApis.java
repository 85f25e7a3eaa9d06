/*
 * Builds two requests whose subclasses add typed setters, one for tracking interactions and one
 * for fetching user history. The factories set the API kind and cast the result back, because
 * setApi's result is typed as the base request.
 */
package com.quanovo.btchub.api2.apis;

public class InteractionApis
{
    public static TrackInteractionsRequest trackInteractions()
    {
        return (TrackInteractionsRequest) new TrackInteractionsRequest()
                .setApi(HubAPI.API.TRACK_INTERACTIONS);
    }

    public static UserHistoryRequest getUserHistory()
    {
        return (UserHistoryRequest) new UserHistoryRequest()
                .setApi(HubAPI.API.GET_USER_HISTORY);
    }

    public static class TrackInteractionsRequest extends BasicHubAPI
    {
        public TrackInteractionsRequest withActions(String actions)
        {
            return (TrackInteractionsRequest) setString(API_FIELD.ACTIONS, actions);
        }
    }

    public static class UserHistoryRequest extends BasicHubAPI
    {
        /**
         * Routes the shared since setter to since(), so setSinceTime on this request writes the
         * SINCE field as a double instead of using the base behaviour.
         */
        @Override
        public HubAPI setSinceTime(double since)
        {
            return since(since);
        }

        public UserHistoryRequest withCompanyId(int companyId)
        {
            return (UserHistoryRequest) setInt(API_FIELD.COMPANY_ID, companyId);
        }

        public UserHistoryRequest since(double since)
        {
            return (UserHistoryRequest) super.setDouble(API_FIELD.SINCE, since);
        }

        public UserHistoryRequest withCount(int n)
        {
            return (UserHistoryRequest) setInt(API_FIELD.N, n);
        }
    }
}
