/*
 * Builds the app's Guice dependency graph at startup from a classpath properties file and the
 * Android Context. The constructor prepares an AES cipher first, because configure() decrypts
 * three property values before binding them. configure() then sets up log4j before anything writes
 * to the static logger, reads configuration.properties, and binds URLs, flags, storage
 * directories, SharedPreferences files, an upload HttpClient and a RestTemplate. A few objects are
 * built by hand and bound as single instances so the caches, the ping service and every injection
 * point share them; the remaining interfaces are mapped to implementation classes for Guice to
 * construct. A missing configuration file or a missing required property aborts configuration with
 * a RuntimeException.
 */
package com.solbera.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.android.BuildConfig;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CachedBitmapLoader;
import com.solbera.controller.AsyncController;
import com.solbera.controller.KlipAsyncController;
import com.solbera.controller.KlipController;
import com.solbera.model.checker.UserInfoChangeChecker;
import com.solbera.model.checker.UserKlipCountChangeChecker;
import com.solbera.model.dao.ApplicationVersionDao;
import com.solbera.model.dao.CurrentVideoUriDao;
import com.solbera.model.dao.EventDao;
import com.solbera.model.dao.FrameDao;
import com.solbera.model.dao.GCMRegistrationDao;
import com.solbera.model.dao.KlipUploadInfoDao;
import com.solbera.model.dao.PhotoDao;
import com.solbera.model.dao.PingResultDao;
import com.solbera.model.dao.SearchHistoryDao;
import com.solbera.model.dao.SignInResultDao;
import com.solbera.model.dao.impl.ApplicationVersionDaoImpl;
import com.solbera.model.dao.impl.CurrentVideoUriDaoImpl;
import com.solbera.model.dao.impl.EventDaoImpl;
import com.solbera.model.dao.impl.FrameDaoImpl;
import com.solbera.model.dao.impl.GCMRegistrationDaoImpl;
import com.solbera.model.dao.impl.KlipUploadInfoDaoImpl;
import com.solbera.model.dao.impl.PhotoDaoImpl;
import com.solbera.model.dao.impl.PingResultDaoImpl;
import com.solbera.model.dao.impl.SearchHistoryDaoImpl;
import com.solbera.model.dao.impl.SignInResultDaoImpl;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.CameraProfileService;
import com.solbera.model.service.ContactsSyncService;
import com.solbera.model.service.EventsService;
import com.solbera.model.service.FrameService;
import com.solbera.model.service.GoogleEventsService;
import com.solbera.model.service.HashtagService;
import com.solbera.model.service.KlipService;
import com.solbera.model.service.LocationService;
import com.solbera.model.service.MediaStoreRegistrationService;
import com.solbera.model.service.MessagingService;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.NewContentService;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.PingService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.model.service.SearchService;
import com.solbera.model.service.SocialService;
import com.solbera.model.service.SuggestionsService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.VideoSharingService;
import com.solbera.model.service.VideoUploadService;
import com.solbera.model.service.WebConnectService;
import com.solbera.model.service.impl.AccountManagerServiceImpl;
import com.solbera.model.service.impl.ApplicationVersionServiceImpl;
import com.solbera.model.service.impl.CameraProfileServiceImpl;
import com.solbera.model.service.impl.ContactsSyncServiceImpl;
import com.solbera.model.service.impl.EventsServiceImpl;
import com.solbera.model.service.impl.FrameServiceImpl;
import com.solbera.model.service.impl.GoogleEventsServiceImpl;
import com.solbera.model.service.impl.HashtagServiceImpl;
import com.solbera.model.service.impl.KlipServiceImpl;
import com.solbera.model.service.impl.LocationServiceImpl;
import com.solbera.model.service.impl.MessagingServiceImpl;
import com.solbera.model.service.impl.NetworkServiceImpl;
import com.solbera.model.service.impl.NewContentServiceImpl;
import com.solbera.model.service.impl.NotificationServiceImpl;
import com.solbera.model.service.impl.PhotoServiceImpl;
import com.solbera.model.service.impl.PingServiceImpl;
import com.solbera.model.service.impl.ReachabilityServiceImpl;
import com.solbera.model.service.impl.SearchServiceImpl;
import com.solbera.model.service.impl.SimpleMediaStoreRegistrationService;
import com.solbera.model.service.impl.SocialServiceImpl;
import com.solbera.model.service.impl.SuggestionsServiceImpl;
import com.solbera.model.service.impl.UserSessionServiceImpl;
import com.solbera.model.service.impl.UsersServiceImpl;
import com.solbera.model.service.impl.VideoSharingServiceImpl;
import com.solbera.model.service.impl.VideoUploadServiceImpl;
import com.solbera.model.service.impl.WebConnectServiceImpl;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheImpl;
import com.solbera.utils.FacebookTokenHelper;
import com.solbera.utils.FacebookTokenService;
import com.solbera.utils.HockeyUtil;
import com.solbera.utils.RotationEventsDispatcher;
import com.solbera.utils.RotationEventsDispatcherService;
import com.solbera.view.KlipNotificationBuilder;
import com.solbera.view.KlipNotificationBuilderImpl;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.controller.KlipViewControllerFactoryDisabledSecondDisplayImpl;
import com.solbera.view.controller.KlipViewControllerFactoryImpl;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * Guice configuration module, that configures dependency injection.<br>
 * Defines a set of interface / implementation mappings and other 
 * injectable items.<br> 
 * <br>See descendants of {@link com.google.inject.AbstractModule} for details.  
 */
public class KlipConfigurationModule extends AbstractModule {

    /**
     * Static, and assigned only inside configureLog4j(), so any method that logs through it must
     * run after that call in configure().
     */
    private static Logger logger;
    
    /**
     * Bound below as the named constant "ioBufferSize", in bytes, for any class that injects it.
     */
    private static final int IO_BUFFER_SIZE = 1024;
    /**
     * 90 * 1000 = 90000 ms, so an upload connection attempt is allowed 90 seconds.
     */
    private static final int UPLOAD_CONNECT_TIMEOUT = 90 * 1000;
    /**
     * Also 90000 ms: the longest wait allowed between data packets on an upload socket.
     */
    private static final int UPLOAD_SO_TIMEOUT = 90 * 1000;
    /**
     * Socket buffer of 1024 bytes, set on the upload client as "http.socket.buffer-size".
     */
    private static final int UPLOAD_SOCKET_BUFFER_SIZE = 1024;
	      
    /**
     * Key, IV and cipher are filled in once by initCipher() from the constructor and then reused
     * by every encrypt() and decrypt() call.
     */
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    /**
     * One Cipher object is shared and re-initialised on each call, so decrypt() and encrypt()
     * calls must not overlap on different threads.
     */
    private Cipher cipher;
    
    /**
     * Used for the private files directory, the SharedPreferences files, the assets folder and the
     * upload client, so it has to stay valid for the whole configuration run.
     */
    private Context context;
    
    public KlipConfigurationModule(Context context) {
	this.context = context;
	
	// The cipher is created here rather than in configure() because configure() needs decrypt()
	// ready for gcmSenderId, partnerSecret and facebookAppId.
	this.initCipher();
    }
    
    /*
     * (non-Javadoc)
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
	// Bound to one prebuilt object, so every injection point receives the same error handler.
	this.bind(KlipErrorHandler.class).toInstance(new KlipErrorHandler());
	
	// Must come before getConfigurationProperties() and the property getters, since their error
	// paths and the debug line below write through the static logger.
	configureLog4j();
	
	// Every required value below comes from this one Properties object; a missing key stops
	// configuration at the first getter that asks for it.
	Properties properties = getConfigurationProperties();

	// apiUrl is bound as a constant and also passed by hand to buildPingService() further down.
	String apiUrl = getConfigurationPropertyAsString(properties, "apiUrl");
	bindConstant().annotatedWith(Names.named("apiUrl")).to(apiUrl);
	
	String webUrl = getConfigurationPropertyAsString(properties, "webUrl");
	bindConstant().annotatedWith(Names.named("webUrl")).to(webUrl);
	
	String secureApiUrl = getConfigurationPropertyAsString(properties, "secureApiUrl");
	bindConstant().annotatedWith(Names.named("secureApiUrl")).to(secureApiUrl);
	
	String photoApiUrl = getConfigurationPropertyAsString(properties, "photoApiUrl");
	bindConstant().annotatedWith(Names.named("photoApiUrl")).to(photoApiUrl);
	
	String photoHostingUrl = getConfigurationPropertyAsString(properties, "photoHostingUrl");
	bindConstant().annotatedWith(Names.named("photoHostingUrl")).to(photoHostingUrl);
	
	String frameApiUrl = getConfigurationPropertyAsString(properties, "frameApiUrl");
	bindConstant().annotatedWith(Names.named("frameApiUrl")).to(frameApiUrl);
	
	String klipsUrl = getConfigurationPropertyAsString(properties, "klipsUrl");
	bindConstant().annotatedWith(Names.named("klipsUrl")).to(klipsUrl);
	
	String queueUrl = getConfigurationPropertyAsString(properties, "queueUrl");
	bindConstant().annotatedWith(Names.named("queueUrl")).to(queueUrl);
	
	// This value is kept in the properties file as Base64 ciphertext; decrypt() turns it back into
	// plain text before it is bound, and a bad value throws a RuntimeException here.
	String gcmSenderId = decrypt(getConfigurationPropertyAsString(properties, "gcmSenderId"));
	bindConstant().annotatedWith(Names.named("gcmSenderId")).to(gcmSenderId);
	
	// Decrypted the same way as gcmSenderId before binding.
	String partnerSecret = decrypt(getConfigurationPropertyAsString(properties, "partnerSecret"));
	bindConstant().annotatedWith(Names.named("partnerSecret")).to(partnerSecret);
	
	String googleLoginUrl = getConfigurationPropertyAsString(properties, "googleLoginUrl");
	bindConstant().annotatedWith(Names.named("googleLoginUrl")).to(googleLoginUrl);
	
	// The decrypted id is bound here and later handed directly to FacebookTokenHelper, so both
	// receive the plain-text value.
	String facebookAppId = decrypt(getConfigurationPropertyAsString(properties, "facebookAppId"));
	bindConstant().annotatedWith(Names.named("facebookAppId")).to(facebookAppId);
	
	// Parsed with Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1" give false; the
	// key must still be present.
	boolean enableHockey = getConfigurationPropertyAsBoolean(properties, "enableHockey");
	bindConstant().annotatedWith(Names.named("enableHockey")).to(enableHockey);
	
	logger.debug("enableHockey = " + enableHockey);
	
	if(enableHockey) {
	    // hockeyAppId is read only when the flag is true, so it is required only then; it is
	    // stored statically in HockeyUtil rather than bound.
	    String hockeyAppId = getConfigurationPropertyAsString(properties, "hockeyAppId");
	    HockeyUtil.setHockeyAppId(hockeyAppId);
	}
	
	String ga_trackingId = getConfigurationPropertyAsString(properties, "ga_trackingId");
	bindConstant().annotatedWith(Names.named("ga_trackingId")).to(ga_trackingId);
	
	// configure other constants
	bindConstant().annotatedWith(Names.named("photo.storage.directory")).to(context.getFilesDir().getAbsolutePath() + File.separatorChar + "photos");
	// Each directory is <filesDir>/<name>; with separator '/', photos resolve to
	// <filesDir>/photos. Nothing here creates these directories.
	bindConstant().annotatedWith(Names.named("frame.storage.directory")).to(context.getFilesDir().getAbsolutePath() + File.separatorChar + "frames");
	bindConstant().annotatedWith(Names.named("searchHistory.storage.directory")).to(context.getFilesDir().getAbsolutePath() + File.separatorChar + "search_history");
	bindConstant().annotatedWith(Names.named("temp.storage.directory")).to(context.getFilesDir().getAbsolutePath() + File.separatorChar + "temp");	
	
	bindConstant().annotatedWith(Names.named("ioBufferSize")).to(IO_BUFFER_SIZE);
	// A single client object, built once by buildUploadHttpClient(), is shared by every class that
	// injects the "uploadHttpClient" name.
	bind(HttpClient.class).annotatedWith(Names.named("uploadHttpClient")).toInstance(this.buildUploadHttpClient());
	
	// 60 * 1000l = 60000 ms; the 'l' suffix makes the constant a long, so it must be injected into
	// a long rather than an int.
	bindConstant().annotatedWith(Names.named("pingTimeThreshold")).to(60 * 1000l);
	
	// Mode 0 is Context.MODE_PRIVATE. Each preferences file is bound under the same name as the
	// file itself, and injection points must use that exact string.
	SharedPreferences applicationVersionDaoSharedPreferences = context.getSharedPreferences("applicationVersionDao.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("applicationVersionDao.preferences")).toInstance(applicationVersionDaoSharedPreferences);
	
	SharedPreferences signInResultSharedPreferences = context.getSharedPreferences("klip-signInResult.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("klip-signInResult.preferences")).toInstance(signInResultSharedPreferences);
	
	SharedPreferences gcmRegistrationDaoSharedPreferences = context.getSharedPreferences("klip-GCMRegistrationDaoImpl.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("klip-GCMRegistrationDaoImpl.preferences")).toInstance(gcmRegistrationDaoSharedPreferences);
	
	SharedPreferences currentVideoUriDaoSharedPreferences = context.getSharedPreferences("klip-currentVideoUriDao.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("klip-currentVideoUriDao.preferences")).toInstance(currentVideoUriDaoSharedPreferences);
	
	SharedPreferences applicationAccessSharedPreferences = context.getSharedPreferences("klip-ApplicationAccessDaoImpl.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("klip-ApplicationAccessDaoImpl.preferences")).toInstance(applicationAccessSharedPreferences);
	
	SharedPreferences pingResultSharedPreferences = context.getSharedPreferences("klip-PingResultDaoImpl.preferences", 0);
	bind(SharedPreferences.class).annotatedWith(Names.named("klip-PingResultDaoImpl.preferences")).toInstance(pingResultSharedPreferences);
	
	// Built by hand rather than by Guice so this same DAO instance can be wired into
	// ApplicationVersionServiceImpl below and also bound for injection.
	ApplicationVersionDaoImpl applicationVersionDaoImpl = new ApplicationVersionDaoImpl();
	applicationVersionDaoImpl.setSharedPreferences(applicationVersionDaoSharedPreferences);	
	
	bind(ApplicationVersionDao.class).toInstance(applicationVersionDaoImpl);
	// Unlike the hand-built DAO above, these mappings let Guice construct the implementation
	// class, with whatever scope that class declares.
	bind(SignInResultDao.class).to(SignInResultDaoImpl.class);
	
	bind(PhotoDao.class).to(PhotoDaoImpl.class);
	bind(FrameDao.class).to(FrameDaoImpl.class);
	bind(SearchHistoryDao.class).to(SearchHistoryDaoImpl.class);
	bind(EventDao.class).to(EventDaoImpl.class);
	bind(GCMRegistrationDao.class).to(GCMRegistrationDaoImpl.class);
	bind(CurrentVideoUriDao.class).to(CurrentVideoUriDaoImpl.class);
	bind(PingResultDao.class).to(PingResultDaoImpl.class);
	bind(KlipUploadInfoDao.class).to(KlipUploadInfoDaoImpl.class);
	
	// Also built by hand, because the twenty caches below receive it through their constructors
	// before any injector exists.
	ApplicationVersionServiceImpl applicationVersionServiceImpl = new ApplicationVersionServiceImpl();
	applicationVersionServiceImpl.setContext(context);
	applicationVersionServiceImpl.setApplicationVersionDao(applicationVersionDaoImpl);
	
	bind(ApplicationVersionService.class).toInstance(applicationVersionServiceImpl);

	// One RestTemplate is bound as RestOperations and also passed directly to NetworkServiceImpl
	// and the ping service, so all three share the same converters.
	RestTemplate restTemplate = this.buildRestTemplate();
	bind(RestOperations.class).toInstance(restTemplate);
	
	NetworkServiceImpl networkServiceImpl = new NetworkServiceImpl(context, restTemplate);
	// init() runs before the instance is bound or given to the caches, so they never see an
	// uninitialised network service.
	networkServiceImpl.init();
	bind(NetworkService.class).toInstance(networkServiceImpl);
	
	// <filesDir>/cache is created up front; each cache below then uses its own subdirectory, e.g.
	// <filesDir>/cache/users.
	File cacheRoot = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + "cache");
	if (!cacheRoot.exists()) {
	    cacheRoot.mkdirs();
	}
	
	// Each named cache gets its own directory but shares the same network and application-version
	// services; a new cache needs its own name and directory to keep its files apart.
	bind(Cache.class).annotatedWith(Names.named("usersCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "users"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("klipCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "klip"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("klipsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "klips"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("reklipWrapperCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "reklipWrapper"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("existingUsersCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "existingUsers"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("klipCommentsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "klipComments"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("suggestionsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "suggestions"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("suggestedUsersCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "suggestedUsers"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("suggestedKlipsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "suggestedKlips"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("suggestedTagsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "suggestedTags"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("hashtagCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "hashtag"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("hashtagsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "hashtags"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("hashtagContributorsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "hashtagContributors"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("hashtagFollowersCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "hashtagFollowers"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("followersCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "followers"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("followeesCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "followees"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("placesCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "places"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("reachableCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "reachable"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("conversationsCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "conversations"), networkServiceImpl, applicationVersionServiceImpl));
	bind(Cache.class).annotatedWith(Names.named("messagesCache")).toInstance(new CacheImpl<Object>(new File(cacheRoot, "messages"), networkServiceImpl, applicationVersionServiceImpl));
		
	bind(UsersService.class).to(UsersServiceImpl.class);
	
	bind(RotationEventsDispatcher.class).to(RotationEventsDispatcherService.class);

	bind(ReachabilityService.class).to(ReachabilityServiceImpl.class);
	bind(UserSessionService.class).to(UserSessionServiceImpl.class);
	bind(NewContentService.class).to(NewContentServiceImpl.class);
	bind(SuggestionsService.class).to(SuggestionsServiceImpl.class);
	bind(PhotoService.class).to(PhotoServiceImpl.class);
	bind(FrameService.class).to(FrameServiceImpl.class);
	bind(KlipService.class).to(KlipServiceImpl.class);
	bind(SocialService.class).to(SocialServiceImpl.class);
	bind(SearchService.class).to(SearchServiceImpl.class);
	bind(AccountManagerService.class).to(AccountManagerServiceImpl.class);
	// Built by hand from the same apiUrl and RestTemplate bound above, then bound as one shared
	// instance.
	bind(PingService.class).toInstance(buildPingService(apiUrl, restTemplate));
	bind(VideoUploadService.class).to(VideoUploadServiceImpl.class);
	bind(LocationService.class).to(LocationServiceImpl.class);
	bind(ContactsSyncService.class).to(ContactsSyncServiceImpl.class);
	bind(EventsService.class).to(EventsServiceImpl.class);
	bind(GoogleEventsService.class).to(GoogleEventsServiceImpl.class);
	bind(CameraProfileService.class).to(CameraProfileServiceImpl.class);
	bind(NotificationService.class).to(NotificationServiceImpl.class);
	// FacebookTokenHelper gets the decrypted app id through its constructor, not through
	// injection.
	bind(FacebookTokenService.class).toInstance(new FacebookTokenHelper(facebookAppId));
	bind(WebConnectService.class).to(WebConnectServiceImpl.class);
	bind(VideoSharingService.class).to(VideoSharingServiceImpl.class);
	bind(HashtagService.class).to(HashtagServiceImpl.class);
	bind(MediaStoreRegistrationService.class).to(SimpleMediaStoreRegistrationService.class);
	bind(MessagingService.class).to(MessagingServiceImpl.class);

	// Both controller interfaces map to KlipAsyncController; whether they share one object depends
	// on that class's own scope.
	bind(KlipController.class).to(KlipAsyncController.class);
	bind(AsyncController.class).to(KlipAsyncController.class);

	// Read with the boolean getter, so this key must be present even when no secondary display is
	// wanted.
	boolean enableSecondaryDisplay = getConfigurationPropertyAsBoolean(properties, "enableSecondaryDisplay");
	
	if(enableSecondaryDisplay) {
	    
	    // The full factory is chosen only when the flag is true and the device runs API level 17
	    // or later; in every other case the disabled-display factory is bound.
	    if (Build.VERSION.SDK_INT >= 17) {
		bind(KlipViewControllerFactory.class).to(KlipViewControllerFactoryImpl.class);
	    }
	    else {
		bind(KlipViewControllerFactory.class).to(KlipViewControllerFactoryDisabledSecondDisplayImpl.class);
	    }
	}
	else {
	    bind(KlipViewControllerFactory.class).to(KlipViewControllerFactoryDisabledSecondDisplayImpl.class);
	}
	
	// This overwrites a static flag in the Facebook SDK's BuildConfig class, so it affects the
	// whole process, not just injected objects.
	BuildConfig.DEBUG = getConfigurationPropertyAsBoolean(properties, "enableFacebookDebug");
	
	bind(BitmapLoader.class).to(CachedBitmapLoader.class);
	bind(KlipNotificationBuilder.class).to(KlipNotificationBuilderImpl.class); 
	
	// Injection points must ask for UserInfoChangeChecker with the "klipUserInfoChangeChecker"
	// name to receive this implementation.
	bind(UserInfoChangeChecker.class).annotatedWith(Names.named("klipUserInfoChangeChecker")).to(UserKlipCountChangeChecker.class); 
    }
    
    /*
     * Retrieves and returns a configuration property value (as String)
     * Raises a runtime exception in case provided property is not
     * overridden in configuration file. 
     */
    private String getConfigurationPropertyAsString(Properties properties, String propertyName) {	
	// getProperty returns null only for a missing key, so an empty value such as "apiUrl=" is
	// returned as "" and passes this check.
	String value = properties.getProperty(propertyName);
	if (value != null) {
	    return value;
	}
	else {
	    String errorMessage = "Unable to determine value of configuration property: " + propertyName;
	    logger.error(errorMessage);
	    throw new RuntimeException(errorMessage);
	}
    }   
    
    /*
     * Retrieves and returns a configuration property value (as boolean)
     * Raises a runtime exception in case provided property is not
     * overridden in configuration file. 
     */
    private boolean getConfigurationPropertyAsBoolean(Properties properties, String propertyName) {	
	// Same presence rule as the string getter; a present value counts as true only when it equals
	// "true" ignoring case, so an empty value gives false.
	String value = properties.getProperty(propertyName);
	if (value != null) {
	    return Boolean.parseBoolean(value);
	}
	else {
	    String errorMessage = "Unable to determine value of configuration property: " + propertyName;
	    logger.error(errorMessage);
	    throw new RuntimeException(errorMessage);
	}
    }   
    
    /**
     * The ping service is assembled with setters instead of Guice, using the API URL, the shared
     * RestTemplate and the module's Context.
     */
    private PingService buildPingService(String apiUrl,RestTemplate restTemplate) {
	PingServiceImpl pingService = new PingServiceImpl();
	pingService.setApiUrl(apiUrl);
	pingService.setRestOperations(restTemplate);
	pingService.setContext(context);
	return pingService;
    }    

    /**
     * The listed converters replace RestTemplate's default list. Order matters because
     * RestTemplate uses the first converter that can handle a type, so a String body goes to
     * StringHttpMessageConverter before the Jackson converter sees it.
     */
    private RestTemplate buildRestTemplate() {
	RestTemplate restTemplate = new RestTemplate();
	
	List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
	// FormHttpMessageConverter comes first so form-style MultiValueMap bodies are written as form
	// data.
	messageConverters.add(new FormHttpMessageConverter());
	messageConverters.add(new StringHttpMessageConverter());
	messageConverters.add(new MappingJacksonHttpMessageConverter());
	messageConverters.add(new ResourceHttpMessageConverter());
	messageConverters.add(new ByteArrayHttpMessageConverter());
	restTemplate.setMessageConverters(messageConverters);
	
	return restTemplate;
    }   
    
    private HttpClient buildUploadHttpClient() {
	// "klip_application" is sent as the User-Agent. The client owns network connections, and this
	// module keeps it for the lifetime of the injector.
	AndroidHttpClient uploadHttpClient = AndroidHttpClient.newInstance("klip_application", this.context);
	uploadHttpClient.getConnectionManager().closeExpiredConnections();
	uploadHttpClient.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);
	// The two timeouts and the buffer size come from the constants above: 90000 ms, 90000 ms and
	// 1024 bytes.
	uploadHttpClient.getParams().setIntParameter("http.socket.timeout", UPLOAD_SO_TIMEOUT);
	uploadHttpClient.getParams().setIntParameter("http.connection.timeout", UPLOAD_CONNECT_TIMEOUT);
	uploadHttpClient.getParams().setIntParameter("http.socket.buffer-size", UPLOAD_SOCKET_BUFFER_SIZE);
	return uploadHttpClient;
    }    
    
    private Properties getConfigurationProperties() {
	Properties properties = new Properties();
	try {
	    // Loaded from the root of the classpath, not from Android assets, so the file must be
	    // packaged as a Java resource.
	    InputStream configurationInputStream = getClass().getResourceAsStream("/configuration.properties");
	    if (configurationInputStream == null) {
		// A null stream means the resource is absent; turning it into an IOException sends it
		// through the same catch block as a read error.
		throw new IOException("Resource /configuration.properties not found");
	    }
	    try {
		properties.load(configurationInputStream);
	    } finally {
		// The stream is closed in finally even when load() fails, and any resulting IOException is
		// still caught below.
		configurationInputStream.close();
	    }
	} catch (IOException e) {
	    String errorMessage = "Unable to access configuration properties. Exiting...";
	    logger.error(errorMessage, e);    
	    // The checked IOException is wrapped so configure() can fail without declaring checked
	    // exceptions.
	    throw new RuntimeException(e); 
	} 
	return properties;
    }
    
    private void initCipher() {
	// A fixed 16-byte IV, which matches the AES block size that CBC mode requires, so every value
	// is encrypted and decrypted with the same IV.
	byte[] iv = new byte[] { (byte) 0x5f, (byte) 0x9f, (byte) 0x68, (byte) 0xce, (byte) 0xaf, (byte) 0x26, (byte) 0x4f, (byte) 0x28, (byte) 0xdd, (byte) 0x11, (byte) 0x09, (byte) 0xaa, (byte) 0x49, (byte) 0xda, (byte) 0x92, (byte) 0x1a };
	this.ivSpec = new IvParameterSpec(iv);
	
	try {
	    // The key bytes are the UTF-8 encoding of a fixed string, and AES accepts only 16, 24 or
	    // 32 key bytes, so changing that string also changes its length constraint and every
	    // stored ciphertext.
	    this.keySpec = new SecretKeySpec("PLACEHOLDER_KEY_".getBytes("utf-8"), "AES");
	    // The "BC" provider name selects a specific JCE provider; if it is not installed,
	    // NoSuchProviderException is wrapped below and the module cannot be constructed.
	    this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
	} catch(NoSuchAlgorithmException e) {
	    // Android's Log is used here, not the slf4j logger, because configureLog4j() has not run
	    // yet when the constructor calls this method.
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	    throw new RuntimeException(e);
	} catch(NoSuchPaddingException e) {
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	    throw new RuntimeException(e);	
	} catch(NoSuchProviderException e) {
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	    throw new RuntimeException(e);	
	} catch(UnsupportedEncodingException e) {
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	    throw new RuntimeException(e);	
	}	
    }
    
    @SuppressWarnings("unused")
    private String encrypt(String s) {
	try {
	    // init() resets the shared cipher on each call, so a previous encrypt or decrypt leaves no
	    // state behind.
	    this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
	    return Base64.encodeToString(this.cipher.doFinal(s.getBytes("utf-8")), Base64.DEFAULT);
	} catch(GeneralSecurityException e) {
	    logger.error(e.getMessage(), e);
	    throw new RuntimeException(e);
	} catch(UnsupportedEncodingException e) {
	    logger.error(e.getMessage(), e);
	    throw new RuntimeException(e);
	}
    }
    
    /**
     * Reverses encrypt(): Base64-decode, AES/CBC decrypt with PKCS7 padding removed, then read the
     * bytes as UTF-8.
     */
    private String decrypt(String s) {
	try {
	    this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
	    // Wrong key, IV or corrupted data usually ends in BadPaddingException, a
	    // GeneralSecurityException that is wrapped below. Invalid Base64 makes Base64.decode throw
	    // IllegalArgumentException, which is not caught here.
	    return new String(this.cipher.doFinal(Base64.decode(s, Base64.DEFAULT)), "utf-8");
	} catch(GeneralSecurityException e) {
	    logger.error(e.getMessage(), e);
	    throw new RuntimeException(e);
	} catch(UnsupportedEncodingException e) {
	    logger.error(e.getMessage(), e);
	    throw new RuntimeException(e);
	}
    }
    
    /**
     * Sets up log4j with a rolling file plus logcat output, then assigns the static logger that
     * the rest of the class writes through.
     */
    private void configureLog4j() {
	InputStream log4jInputStream = null;
	try {
	    LogConfigurator logConfigurator = new LogConfigurator();
	    // The log file is <filesDir>/klip.log, inside the app's private storage.
	    logConfigurator.setFileName(context.getFilesDir().getAbsolutePath() + File.separator + "klip.log");
	    logConfigurator.setFilePattern("%d{dd-MMM-yyyy HH:mm:ss} %5p [%t] %C.%M(%L): %m%n");
	    // Two backups of at most 1024 * 1024 * 10 = 10485760 bytes (10 MB) each, so the log files
	    // use about 30 MB at most.
	    logConfigurator.setMaxBackupSize(2);
	    logConfigurator.setMaxFileSize(1024 * 1024 * 10);
	    logConfigurator.setLogCatPattern("%M(%L) %d{dd-MMM-yyyy HH:mm:ss} [%t]: %m%n");
	    logConfigurator.setUseFileAppender(true);
	    logConfigurator.setUseLogCatAppender(true);
	    // Root level WARN means categories not listed in the levels asset log only warnings and
	    // errors.
	    logConfigurator.setRootLevel(Level.WARN);
	    // The asset levels are applied both before and after configure(), so the levels from the
	    // file are set again once configure() has finished.
	    configureLogLevels(logConfigurator);
	    logConfigurator.configure();
	    configureLogLevels(logConfigurator);
	    logger = LoggerFactory.getLogger(getClass());
	    logger.debug("logging configured ...");
	}
	catch (Exception e) {
	    // A failure here is only reported to logcat; configuration continues without a rethrow.
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	}
	finally {
	    if (log4jInputStream != null) {
		try {
		    log4jInputStream.close();
		}
		catch (Exception e) {
		    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
		}
	    }
	}
    }
    
    /**
     * Reads per-category log levels from the assets file log4j_levels.properties, where each key
     * is a logger category and each value a level name, e.g. "com.solbera.cache=INFO" sets that
     * category to INFO.
     */
    private void configureLogLevels(LogConfigurator logConfigurator) {
	InputStream levelsInputStream = null;
	try {
	    // Read from Android assets, unlike configuration.properties, which is a classpath
	    // resource. A missing asset raises IOException, which is logged, and no levels are
	    // changed.
	    levelsInputStream = context.getResources().getAssets().open("log4j_levels.properties");
	    Properties levels = new Properties();
	    levels.load(levelsInputStream);
	    Enumeration<?> logCategories = levels.propertyNames();
	    while(logCategories.hasMoreElements()) {
		String category = (String) logCategories.nextElement();
		String level = levels.getProperty(category);
		// Level.toLevel falls back to DEBUG for a name it does not recognise, so a misspelled
		// level makes that category more verbose, not silent.
		logConfigurator.setLevel(category, Level.toLevel(level));
	    }
	    levels.propertyNames();
	} catch(IOException e) {
	    // Android's Log is used because the first call to this method happens before the static
	    // logger is assigned.
	    Log.e(KlipConfigurationModule.class.getName(), e.getMessage(), e);
	} finally {
	    if(levelsInputStream != null) {
		try {
		    levelsInputStream.close();
		} catch(IOException e) {
		    logger.error(e.getMessage(), e);
		}
	    }
	}
    }
}
