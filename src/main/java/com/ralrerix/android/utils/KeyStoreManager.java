/*
 * Manages a password-protected database of AES keys. The constructor loads the default passwords,
 * then openStorage or loadStorage attach a KeyStorage and setPassword or loadStorage unlock it,
 * after which getOrCreateKey reads or generates keys by name. The project parameters live in the
 * same store under "pCodeReqs" and are read back into parameters when a store is loaded.
 * SqlCipherStorage never uses a password directly: it derives a PBKDF2 hash with a salt shared by
 * all instances and passes it to the database as a hex literal. A null password stands for the
 * first configured default password.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.storage.KeyValueBlobAdapter;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Class that handles the retrieval, creation, encryption and decryption for the
 * local data store
 */
public class KeyStoreManager {
  /**
   * First entry of the "DEFAULT_DPC" credential list. It replaces null passwords and is compared
   * against in checkPassword; being static, it is set by the last manager constructed with a
   * context.
   */
  public static String defaultDpc;
  /**
   * Second entry of that credential list, or null when the list has one entry; checkPassword tries
   * it only after the default password has failed.
   */
  private static String fallbackDpc;
  /**
   * Only one type exists, and createStorage builds a SqlCipherStorage whatever type it is given,
   * so the loops over values() in clearAll and hasStorageFor run once.
   */
  public enum StorageType{
    SQLCIPHER;
  }
  
  private com.ralrerix.android.config.KeyState parameters;
  private KeyStorage storage;
  private MstrApplication application;
  
  /**
   * The generator call's result is discarded. Without an app context, the static passwords keep
   * whatever values they had before. dpc.get(0) requires the credential list to be non-empty.
   */
  public KeyStoreManager(MstrApplication application){
    int keysize = 128;
    Credentials2.getKeyGenerator( keysize );
    this.application = application;
    if(application != null && application.getAppContext() != null){
      List<String> dpc = Credentials2.loadCredentials( application.getAppContext(), "DEFAULT_DPC" );
      defaultDpc = dpc.get( 0 );
      fallbackDpc = ( dpc.size() > 1 ) ? dpc.get( 1 ) : null;
    }
  }
  
  /**
   * @return true if storage is loaded or can be restored
   */
  public boolean isAvailable(){
    return isLoaded() || needsRestore();
  }
  
  /**
   * Returns null when the key is missing and generate is false.
   */
  public byte[] getKeyBytes( String name, boolean generate ) {
    Key key = getKey(name, generate);
    return key == null ? null : key.getEncoded();
  }
  
  public String toHexLiteral(String value){
    return storage.hexEncode( value );
  }
  
  public boolean isLoaded() {
    return storage != null && storage.hasParameters();
  }

  /**
   * Throws instead of returning false when no storage is open, which is why needsRestore checks
   * storage for null before calling it.
   */
  public boolean hasStorage() {
    if (storage == null){
      throw new KeyStoreException2("KeyStorage is not established. Use #setParameters before calling this");  
    }
    return storage.exists();
  }
  
  /**
   * Closes the database but keeps the storage object, so openStorage with the same type and name
   * reuses it; the cached parameters are dropped.
   */
  public void reset(){
    if(storage != null)
      storage.close();
    parameters = null;
  }

  private static String orDefault(String value){
    return value == null ? defaultDpc : value;
  }
  
  
  /**
   * Keys created through this path are 128 bits.
   */
  public Key getKey( String name, boolean generate ) {
    int keysize = 128;
    return getOrCreateKey( name, generate, keysize );
  }
  
  /**
   * Builds a fresh storage object per type and deletes its database file, whether or not that
   * store is currently open.
   */
  public void clearAll(String dbName){
    for ( StorageType type : StorageType.values() )
    {
      createStorage( type, dbName).delete();  
    }
  }
  
  /**
   * True when storage is open, its database file is missing and restore is enabled; a null project
   * config counts as enabled. Example: null config, storage set, no file gives true, and
   * getOrCreateKey then re-creates the store with the default password.
   */
  boolean needsRestore(){
    com.ralrerix.android.config.KeyState params = application.getProjectConfig();
    boolean md = params != null ? params.isEnabled() : true;        
    return md && storage != null && !hasStorage();
  }
  
  /**
   * If the store is not loaded, it is either re-created through setPassword or, when no restore
   * applies, this throws. A missing key is generated only when generate is true, and a failure to
   * save it throws. The elapsed time is logged.
   */
  public Key getOrCreateKey( String name, boolean generate, int keysize )
  {
    if(!isLoaded())
      if(needsRestore()){
        // A null password makes orDefault substitute defaultDpc.
        setPassword( (String) null );
      }else{
        throw new KeyStoreException2("Keystore is not loaded so keys cannot be retrieved");
      }
    boolean created = false;
    long start = System.currentTimeMillis();
    Key key = storage.loadKey( name );
    if ( key == null && generate )
    {
      SecretKey skey = Credentials2.getKeyGenerator( keysize ).generateKey();
      key = skey;
      if( !storeKey( name, skey ) ) throw new RuntimeException( "Unable to save new key to keystore" );
      created = true;
    }
    Log.d( "MSTR Android", "PERFORMANCE getKey " + name + (created ? " (new)" : "") + ": " + (System.currentTimeMillis()-start) );
    return key;
  }

  /**
   * Returns false when no storage is open. Otherwise initialize sets the password, re-keying an
   * open database or deleting and re-creating it. The project config bytes are then saved under
   * "pCodeReqs" as an AES key spec so that loadStorage can rebuild parameters from them.
   */
  public boolean setPassword(String password) {
    if(storage == null){
      return false;
    }
    storage.initialize( orDefault(password) );
    parameters = application.getProjectConfig();
    if(!storeKey("pCodeReqs", new SecretKeySpec( parameters.toBytes(), "AES") )){
      // restore failed or worse; so reset and try again
      reset();
    }
    return storage.hasParameters();
  }
  
  /**
   * Contract for a key back end. open checks a password against an existing database, initialize
   * sets one, hasParameters reports an unlocked database, and hexEncode turns a password into the
   * literal used as the database key.
   */
  static abstract class KeyStorage {
    protected String name;
    protected abstract void close();
    protected abstract boolean hasParameters();

    protected abstract Key loadKey( String keyName );
    protected abstract boolean storeKey( String keyName, Key key );

    protected abstract boolean exists();
    protected abstract boolean open(String password) throws IOException;
    protected abstract boolean delete();
    
    protected abstract StorageType getType();
    protected abstract boolean isEncrypted();
    protected abstract boolean initialize( String password );
    protected abstract String hexEncode(String password);
    protected KeyStorage(Context context, String dbName){
      // name stays null when dbName is null or empty.
      if ( !TextUtils.isEmpty( dbName ) ) name = dbName;
    }
    
    /**
     * Logs an IOException from close instead of throwing it.
     */
    protected static void closeQuietly( Closeable closeable ){
      if(closeable != null){
        try
        {
          closeable.close();
        }
        catch(IOException error)
        {logError( error );}
      }
    }
  }
  
  public com.ralrerix.android.config.KeyState getParameters()
  {
    return parameters;
  }
  
  /**
   * The type argument is ignored.
   */
  private KeyStorage createStorage(StorageType type, String name){
    KeyStorage results = null;
    results = new SqlCipherStorage(application, name);
    return results;
  }
  
  private static void logError( Exception e ) {
    String errorMessage = e.toString();
    Log.e("MSTR Android",errorMessage, e );
  }
  
  /**
   * Replaces storage only when none exists or the type or name differs; a match reuses the
   * existing object and its connection.
   */
  public void openStorage(StorageType type, String name){
    if((storage == null) || (storage.getType() != type || !storage.name.equals( name )) ){
      storage = createStorage(type, name);
    }
  }
  
  /**
   * Builds throwaway storage objects only to test whether the database file exists.
   */
  public boolean hasStorageFor(String name){
    for(StorageType type : StorageType.values()){
      if(createStorage(type, name).exists()){
        return true;
      }
    }
    return false;
  }
  
  /**
   * A missing file gives false after reset. EOFException propagates without reset, and any other
   * IOException resets and then propagates. After a successful open, the "pCodeReqs" entry is
   * decoded into parameters; a store without that entry is reset and reported as not loaded.
   */
  public boolean loadStorage( StorageType type, String dbName, String password) throws IOException
  {
    openStorage( type, dbName );
    boolean opened = false;
    try
    {
      opened = storage.open( orDefault(password) );    
    }
    catch ( FileNotFoundException e )
    {
      logError( e );
      opened = false;
    }
    catch(EOFException e)
    {
      throw e;
    }
    catch(IOException e)
    {
      reset();
      throw e;
    }
    
    if(!opened){
      reset();
      return false;
    }
    
    Key key =  storage.loadKey( "pCodeReqs" );
    if ( key != null )
    {
      parameters = new com.ralrerix.android.config.KeyState(key.getEncoded());
      return storage.hasParameters();
    }else{
      reset();
      return false;
    }
  }

  /**
   * Also requires the storage to report itself encrypted, which SqlCipherStorage always does.
   */
  private boolean storeKey( String name, SecretKey key )
  {
    return storage.storeKey( name, key ) && storage.isEncrypted();
  }

  /**
   * Uses a 256-bit "dbAlias" key, generated on first use, formatted as a quoted lowercase hex
   * literal: bytes 0x0a, 0xff give x"0aff".
   */
  public String getDbAliasHex() {
    final Key key = getOrCreateKey( "dbAlias", true, 256 );
    return "x\"" + new String(Hex.encodeHex(key.getEncoded())) + "\"";
  }
  
  /**
   * Stores each key's raw encoded bytes in a KeyValueBlobAdapter database opened with the PBKDF2
   * hash of the password, and reads them back as AES SecretKeySpecs.
   */
  private static class SqlCipherStorage extends KeyStorage{
    private KeyValueBlobAdapter store;
    private MstrApplication app;

    
    @Override
    protected boolean isEncrypted()
    {
      return true;
    }

    /**
     * Defaults laid out in the same order as the legacy salt-file header: version, iterations, key
     * length in bits, salt length in bytes.
     */
    private static final int[] config = {1,4000,256,20};
    /**
     * Shared monitor so that only one instance initializes the static salt.
     */
    private static int[] lock = new int[] {};
    /**
     * 4 ints × 32 bits / 8 = 16 bytes.
     */
    private static final int headerSize = config.length*Integer.SIZE/8;
    /**
     * Static: loadSaltFromFile can overwrite this and keyLength, which then changes every later
     * derivation.
     */
    private static int iterations = config[1];
    private static int keyLength = config[2];
    private static byte[] salt;
    
    
    @Override
    protected String hexEncode( String password )
    {
      return "x\""+new String(Hex.encodeHex(deriveKey(password))) + "\"";
    }

    @Override
    protected Key loadKey( String keyName )
    {
      // A missing entry gives null, which getOrCreateKey treats as "generate if allowed".
      byte[] bytes = store.getBytes( keyName );
      if(bytes == null) return null;
      return new SecretKeySpec( bytes, "AES" );
    }

    @Override
    protected boolean storeKey( String keyName, Key key )
    {
      store.putBytes( keyName, key.getEncoded() );
      return true;
    }
    
    /**
     * Runs PBKDF2WithHmacSHA1 from the "BC" provider with the shared salt. keyLength is in bits,
     * so 256 gives 32 bytes. A null or empty password, or any provider, algorithm or spec failure
     * (logged), gives an empty array.
     */
    protected byte[] deriveKey(String password) {
      byte[] hash = {};
      if(password != null && password.length() > 0){
        try
        {
          initSalt();
          SecretKeyFactory kdf = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1", "BC" );
          // Using the KDF : get a PBEKeySpec from a password
          PBEKeySpec spec = new PBEKeySpec( password.toCharArray(), salt, iterations, keyLength );
          long start = System.currentTimeMillis();
          hash = kdf.generateSecret( spec ).getEncoded();
          Log.d( "MSTR Android", "PERFORMANCE getHash took " + (System.currentTimeMillis()-start) +"ms to generate the PBE key");
        }
        catch ( InvalidKeySpecException e )
        {
          Log.e( "MSTR Android", "", e);
        }
        catch ( NoSuchProviderException e )
        {
          Log.e( "MSTR Android", "BC does not exist", e );
        }
        catch ( NoSuchAlgorithmException e )
        {
          Log.e( "MSTR Android", "PBKDF2WithHmacSHA1 does not exist", e );
        }
      }
      return hash;
    }
    
    /**
     * Opens the database with the given literal and tests the connection. Only if that fails and
     * the literal came from the default password does it try the fallback password and then a
     * built-in legacy password. Whichever one opens the store is re-keyed to the default through
     * initialize, and this returns true.
     */
    private boolean checkPassword(String keyAuthorization){
      store.open( this.app.getConnectionManager(), keyAuthorization );
      boolean validated =  store.checkConnection();
      String defaultAuthorization = hexEncode( defaultDpc );
      if(!validated && defaultAuthorization.equals(  keyAuthorization  )){
        // use the fallback password only if the default password was attempted
        // support migrating from the older data store format which had a potential default password of "s0meChar"
        if(fallbackDpc != null){
          store.open( this.app.getConnectionManager(), hexEncode( fallbackDpc ) );
          if(store.checkConnection()){
            initialize( defaultDpc );
            return true;
          }
        }
        store.open( this.app.getConnectionManager(), hexEncode( "s0meChar" ) );
        if(store.checkConnection()){
          initialize( defaultDpc );
          return true;
        }
      }
      return validated;
    }
    
    /**
     * Looks for the salt first in the connection manager, then in the legacy file, which also
     * resets iterations and key length. Failing both, it makes config[3] (20) random bytes and
     * saves them to the connection manager. Once salt is set, later calls do nothing.
     */
    private void initSalt()
    {
      synchronized(lock){
        // check to see if we migrating from the older Sqlcipher format
        if(salt == null){
          salt = app.getConnectionManager().getSalt();
          if ( salt == null ) {
            final File file = this.app.getFileStreamPath( "12345" );
            if(file != null && file.exists()){
              loadSaltFromFile();
            }else{
              salt = new byte[config[3]];
              SecureRandom random = new SecureRandom();
              random.nextBytes( salt );
              app.getConnectionManager().setSalt( salt );
            }
          }
        }
      }
    }

    /**
     * Reads the 16-byte header as four big-endian ints (the ByteBuffer default), then saltLen salt
     * bytes. The salt moves into the connection manager and the file is deleted; on an IOException
     * the error is logged and the file is kept.
     */
    private void loadSaltFromFile()
    {
      ByteBuffer header = ByteBuffer.allocate( headerSize);
      InputStream is = null;
      try
      {
        is = this.app.openFileInput("12345");
        is.read( header.array() );
        header.getInt(); // version is not needed
        iterations = header.getInt();
        keyLength = header.getInt();
        int saltLen = header.getInt();
        salt = new byte[saltLen];
        is.read( salt );
        app.getConnectionManager().setSalt( salt );
        app.deleteFile( "12345" );
      }
      catch ( IOException error )
      {
        logError( error );
      }finally{
        closeQuietly(is);
      }
    }

    private SqlCipherStorage(MstrApplication app, String dbName){
      super(app, dbName);
      this.app = app;
      store = new KeyValueBlobAdapter(app, dbName);
    }
    

    @Override
    protected boolean initialize( String password )
    {
      String authorization = hexEncode( password );
      if(hasParameters()){
        store.rekey( authorization );
      }else{
        delete();
        store.open( this.app.getConnectionManager(), authorization );
      }
      return true;
    }

    @Override
    protected StorageType getType()
    {
      return StorageType.SQLCIPHER;
    }

    @Override
    protected boolean open( String password ) throws IOException
    {
      String authorization = hexEncode( password );
      return checkPassword(authorization );
    }

    @Override
    protected boolean exists()
    {
      return store.exists();
    }
    
    @Override
    protected boolean delete(){
      // Removes only the database file at the adapter's path.
      File open = new File(store.getPath());
      return open.delete();
    }

    @Override
    protected boolean hasParameters()
    {
      // True while the adapter holds a database key, meaning the store is open.
      if(store.getKey() == null) return false;
      return true;
    }

    @Override
    protected void close()
    {
      store.close();  
      store.clearHelper();
    }    
  }
  
  /**
   * Unchecked; the private constructor means only KeyStoreManager creates it.
   */
  public static final class KeyStoreException2 extends RuntimeException
  {
    private static final long serialVersionUID = 1L;
    private KeyStoreException2(String error){super(error);}
  }
}
