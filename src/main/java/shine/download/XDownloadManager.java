/*
 * Runs a background loop that schedules download tasks onto worker threads and tracks the total
 * bytes received and the recent speed. Public calls add, pause, resume, restart and remove tasks
 * under one lock and write each change to the database. Each tick of the loop, taken under that
 * same lock, moves task ids from the waiting queue into the active queue up to the worker limit.
 * It then starts, stops or discards worker threads by task state. Worker byte counts come in
 * through incRecvBytes under a second lock. init must be called to load saved tasks and start the
 * loop; close ends it, after which worker threads are stopped and every task is saved.
 */
package shine.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.sollevik.core.Trigger;
import com.sollevik.util.XTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class XDownloadManager implements XDownload, Runnable {

	private Context ctx; 
	private ConnectivityManager netManager;	
	private XDownloadDatabase db;
	
	private AtomicLong taskIdSequence;
	/**
	 * Primary index of every registered task by id; the URL index and both queues must stay in
	 * step with it through register and deregister.
	 */
	private Map<Long, XDownloadTask> taskMap;
	/**
	 * Second index keyed by URL, so that addTask returns the existing id for a URL that is already
	 * registered instead of adding it twice.
	 */
	private Map<String, XDownloadTask> taskIndexUrl;
	/**
	 * Ids of tasks that get a worker thread; updateTask keeps its size at or below workersNum when
	 * it fills it.
	 */
	private Queue<Long> activeQueue;
	/**
	 * Ids that are registered but not yet active, moved to the active queue in first-in, first-out
	 * order.
	 */
	private Queue<Long> waitingQueue;
	private int workersNum;
	private Map<Long, XDownloadThread> workThreadMap;
	
	private long tickCount;
	
	private ReentrantLock staLock;	//statistics
	private long startTime;
	/**
	 * Total bytes since construction, while speedBytes counts only the current speed period and is
	 * reset each time speed is computed.
	 */
	private long recvBytes;
	private long lastTime;
	private long speedBytes;
	private Trigger speedPeriod;
	private long speed;
	private Thread thread;
	private boolean running;
	
	/**
	 * Guards taskMap, taskIndexUrl, the queues, workThreadMap and the database writes made by
	 * public calls and by each tick.
	 */
	private ReentrantLock lock;
	
	public XDownloadManager(Context ctx) {
		this(ctx, 0);
	}
	
	/**
	 * Worker limit: a positive value is used as is; 0 gives twice the processor count (8 on 4
	 * cores) and -1 gives the processor count (4). Any other negative value leaves the field at
	 * its default of 0, so updateTask moves no ids into the active queue.
	 */
	public XDownloadManager(Context ctx, int workersNum) {		
		this.ctx = ctx;
		this.netManager = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
		this.db = new XDownloadDatabase(this.ctx);
		// This time-based seed only holds until init, because load resets the sequence from the
		// stored ids.
		this.taskIdSequence = new AtomicLong(System.currentTimeMillis());
		this.taskMap = new HashMap<Long, XDownloadTask>();
		this.taskIndexUrl = new HashMap<>();
		this.activeQueue = new LinkedBlockingQueue<Long>();
		this.waitingQueue = new LinkedBlockingQueue<Long>();
		
		if (workersNum > 0) {
			this.workersNum = workersNum;
		} else if (workersNum == 0) {
			this.workersNum = Runtime.getRuntime().availableProcessors() * 2;
		} else if (workersNum == -1) {
			this.workersNum = Runtime.getRuntime().availableProcessors();
		}
		this.workThreadMap = new HashMap<Long, XDownloadThread>();
		
		this.staLock = new ReentrantLock();
		this.startTime = System.currentTimeMillis();
		this.recvBytes = 0;
		
		this.lastTime = System.currentTimeMillis();
		this.speedBytes = 0;
		this.speedPeriod = new Trigger(3333);
		this.speed = 0;
		
		this.thread = new Thread(this, "XDownloadManager");
		this.thread.setDaemon(true);
		this.running = false;
		
		this.lock = new ReentrantLock();
	}
	
	/**
	 * Loading happens before the loop thread starts, so the first tick already sees the restored
	 * tasks in the waiting queue.
	 */
	public void init() {		
		load();
		this.running = true;
		XTools.start(thread);
	}
	
	/**
	 * Only clears the flag; run notices it after its current wait of at most about 30 ms and then
	 * stops workers and saves.
	 */
	public void close() {
		this.running = false;
	}
	
	@Override
	public void run() {		
		long tmLast = System.currentTimeMillis();				
		while(running) {
			long tmNow = System.currentTimeMillis();
			long tmDelta = tmNow - tmLast;
			tmLast = tmNow;
			
			tick(tmNow, tmDelta);
			try {
				// Object.wait needs the monitor of the object it is called on, hence the
				// synchronized block around a 30 ms pause between ticks.
				synchronized (thread) {
					thread.wait(30);
				}			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		stopWorkThreads();
		saveAll();
	}
	
	/**
	 * An exception from updateTask is logged and does not end the loop. Speed is updated outside
	 * the task lock because it uses its own statistics lock.
	 */
	private void tick(long now, long dt) {
		try {
			lock.lock();				
			updateTask(now, dt);			
			++tickCount;
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "manager: tick error!", e);
		} finally {
			lock.unlock();
		}
		updateSpeed(now, dt);
	}
	
	private void updateTask(long now, long dt) {
		// Tops up the active queue before scanning it, so a freshly freed slot is filled on the
		// same tick.
		while(waitingQueue.isEmpty() == false && activeQueue.size() < this.workersNum) {
			Long objId = waitingQueue.poll();
			activeQueue.add(objId);
		}
		
		Set<Long> removed = null;
		// LinkedBlockingQueue iterators are weakly consistent, so removing finished ids inside
		// this loop does not throw ConcurrentModificationException.
		for(Long id : activeQueue) {
			XDownloadTask task = this.taskMap.get(id);
			if (task == null) {
				Log.e("XDOWNLOAD", "manager: task missing! id=" + id);
				continue;
			}
			
			switch(task.state()) {
			case STATE_DEFAULT:
			case STATE_PENDING:
			case STATE_DOWNLOADING:
			case STATE_PAUSED:			
				XDownloadThread workThread = this.workThreadMap.get(task.getId());
				// A task in any live state gets a new worker whenever it has none or its previous
				// one has stopped running.
				if (workThread == null || workThread.isRunning() == false) {
					XDownloadThread newWorkThread = new XDownloadThread(this, task);
					workThreadMap.put(task.getId(), newWorkThread);
					newWorkThread.start();
				}				
				break;
			case STATE_COMPLETE:
			case STATE_ERROR:
				stopWorkThread(task.getId());
				activeQueue.remove(Long.valueOf(task.getId()));
				break;		
			case STATE_REMOVED:
				if (removed == null) {
					removed = new HashSet<>();
				}
				removed.add(task.getId());
				break;
			}				
		}
		
		// Removed tasks are collected first and handled after the scan: each has its worker
		// stopped, its task released and its database row deleted.
		if (removed != null) {
			for(long id : removed) {
				stopWorkThread(id);
				XDownloadTask task = this.taskMap.get(id);
				if (task != null) {
					task.release();
				}
				activeQueue.remove(id);				
				db.remove(id);
			}
		}		
	}
	
	private void stopWorkThread(long taskId) {
		XDownloadThread workThread = this.workThreadMap.get(taskId);
		if (workThread != null) {
			workThread.shutdown();
			XDLog.e("XDOWNLOAD", "manager: stop work thread[" + taskId + "]!");
		}
	}
	
	private void updateSpeed(long now, long dt) {
		if (this.speedPeriod.test(dt)) {
			try {						
				this.staLock.lock();
				// Bytes in the period divided by seconds elapsed, for example 6,000,000 bytes over
				// 3000 ms gives 6,000,000 / 3.0 = 2,000,000 bytes per second.
				this.speed = (long)(this.speedBytes / ((now - this.lastTime) / 1000.0));				
				this.lastTime = now;
				this.speedBytes = 0;
			} finally {
				this.staLock.unlock();
			}
		}
	}
	
	private void clear() {
		this.taskMap.clear();
		this.taskIndexUrl.clear();
		this.taskIdSequence.set(1);
		this.db.removeAll();
	}

	/**
	 * Stored rows that are in the removed state or have a blank URL or blank destination filename
	 * are deleted rather than restored. Each kept task goes back into the waiting queue.
	 */
	private void load() {
		try {
			lock.lock();
			
			this.taskMap.clear();
			this.taskIndexUrl.clear();
			this.taskIdSequence.set(1);
			
			try {
				long maxId = 0;
				
				for(XDownloadTask task : db.elements()) {
					XDLog.i("XDOWNLOAD", "manager: load task %d -> %s.", task.getId(), task.getProcessInfo());
					if (task.state == STATE_REMOVED) {
						this.db.remove(task.getId());
						continue;
					}
					
					if (task.getUrl() == null || task.getUrl().trim().isEmpty()) {
						this.db.remove(task.getId());
						continue;
					}
					
					if (task.getDestFilename() == null || task.getDestFilename().trim().isEmpty()){
						this.db.remove(task.getId());
						continue;
					}
					
					register(task);	
					XDLog.i("XDOWNLOAD", "manager: restore task %d -> %s.", task.getId(), task.getProcessInfo());
					
					if (task.getId() > maxId) {
						maxId = task.getId();
					}
				}
				
				// The sequence continues from the largest stored id, so ids 3 and 7 make the next
				// nextId return 8, and an empty database starts at 1.
				this.taskIdSequence.set(maxId);
			} catch(Exception e) {
				XDLog.e("XDOWNLOAD", "manager: load task failed!", e);
				// Any failure while loading wipes both the in-memory indexes and the database, so
				// no task is restored.
				clear();
			}
		} finally {
			lock.unlock();
		}
	}
	
	protected XDownloadDatabase getDownloadDatabase() {
		return this.db;
	}
		
	private void stopWorkThreads() {
		try {
			lock.lock();
			
			for(Map.Entry<Long, XDownloadThread> entry : this.workThreadMap.entrySet()) {
				XDownloadThread workThread = entry.getValue();
				if (workThread != null && workThread.isRunning()) {
					workThread.shutdown();
					XDLog.e("XDOWNLOAD", "manager: stop work thread of [" + workThread.getTid() + ", " + workThread.getExtraPackage() + "]");
				}
			}	
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "manager: stop tasks failed!", e);
		} finally {
			lock.unlock();
		}
	}
	
	protected void save(XDownloadTask task) {
		if (task != null) {
			XDownloadTask.AccessInfo accessInfo = task.getAccessInfo();
			// A removed task has its database row deleted instead of being written; any other
			// state is written in full from the access-info snapshot.
			if (accessInfo.state == STATE_REMOVED) {
				db.remove(accessInfo.id);
			} else {				
				db.save(accessInfo.id, accessInfo.url, accessInfo.destFilename, accessInfo.description, accessInfo.extra, accessInfo.extraPackage, 
						accessInfo.state, accessInfo.totalBytes, accessInfo.curBytes);
				XDLog.e("XDOWNLOAD", "manager: save(). [" + accessInfo.extraPackage + "] " + accessInfo.getProcessInfo());
			}
		}
	}
	
	private void saveAll() {
		try {
			lock.lock();
			
			for(XDownloadTask task : this.taskMap.values()) {
				if (task != null) {
					save(task);
				}
			}
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "manager: save failed!", e);
		} finally {
			lock.unlock();
		}
	}
	
	public long nextId() {
		return this.taskIdSequence.incrementAndGet();
	}
	
	/**
	 * A null task returns -1. A URL already present returns the existing id without assigning a
	 * new one, so the argument task is then neither registered nor saved.
	 */
	public long addTask(XDownloadTask task) {
		if (task == null) {
			return -1;
		}
		
		try {
			lock.lock();
			
			XDownloadTask old = this.taskIndexUrl.get(task.getUrl());
			if (old != null) {
				return old.getId();
			} 
			
			task.setId(this.nextId());					
			register(task);
			save(task);	
			return task.getId();
		} finally {
			lock.unlock();
		}	
	}
	
	private void register(XDownloadTask task) {
		if (task != null) {
			this.taskMap.put(task.getId(), task);
			this.taskIndexUrl.put(task.getUrl(), task);
			this.waitingQueue.add(task.getId());
		}
	}
	
	private XDownloadTask deregister(long id) {
		XDownloadTask removed = this.taskMap.remove(id);
		if (removed != null) {
			this.taskIndexUrl.remove(removed.getUrl());
		}
		// Both queues are cleared of the id, so a later tick cannot start a worker for it.
		activeQueue.remove(id);
		waitingQueue.remove(id);
		return removed;
	}
	
	public void pause(long id) {
		try {
			lock.lock();		
			
			XDownloadTask task = this.taskMap.get(id);
			if (task != null) {
				// Only a downloading task can be paused; calls for any other state, or an unknown
				// id, change nothing.
				if (task.state() == STATE_DOWNLOADING) {
					task.setState(STATE_PAUSED);
					task.fireOnPaused();					
					this.save(task);	
				}
			}
		} finally {
			lock.unlock();
		}	
	}
	
	public void resume(long id) {
		try {
			lock.lock();
			
			XDownloadTask task = this.taskMap.get(id);
			if (task != null) {
				// Sets state 2 whatever the current state is. A task that left the active queue
				// (state 4 or 5) is queued again.
				task.setState(STATE_DOWNLOADING);
				if (!activeQueue.contains(id) && !waitingQueue.contains(id)) {
					waitingQueue.add(id);
				}
				task.fireOnResume();
				this.save(task);
			}
		} finally {
			lock.unlock();
		}		
	}
	
	/**
	 * Like resume, it queues the id again only if neither queue already holds it, so it never
	 * appears twice.
	 */
	public void restart(long id) {
		try {
			lock.lock();
			
			XDownloadTask task = this.taskMap.get(id);
			if (task != null) {
				task.reset();
				if (!activeQueue.contains(id) && !waitingQueue.contains(id)) {
					waitingQueue.add(id);
				}
				this.save(task);
				
				XDLog.i("XDOWNLOAD", "manager: restart! [" + id + "]" + task.getProcessInfo());
			}
		} finally {
			lock.unlock();
		}		
	}
	
	/**
	 * Stops the worker, unregisters and releases the task, and deletes its row in a single locked
	 * step. A failure is logged and the method returns whatever was removed before it.
	 */
	public XDownloadTask remove(long id) {
		XDownloadTask removed = null;
		try {
			lock.lock();
			
			stopWorkThread(id);
			
			removed = deregister(id);	
			if (removed != null) {
				removed.release();
			}
			
			db.remove(id);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "manager: remove failed!", e);
		} finally {
			lock.unlock();
		}	
		
		return removed;
	}
	
	public XDownloadTask lookup(long id) {
		try {
			lock.lock();
			return this.taskMap.get(id);
		} finally {
			lock.unlock();
		}	
	}
	
	public XDownloadTask findByUrl(String urlSpec) {
		if (urlSpec == null) {
			return null;
		}
		
		try {
			lock.lock();
			return this.taskIndexUrl.get(urlSpec);
		} finally {
			lock.unlock();
		}
	}
	
	public Set<Long> keys() {
		try {
			lock.lock();
			// Returns a copy so callers can iterate without holding the lock.
			return new HashSet<Long>(this.taskMap.keySet());
		} finally {
			lock.unlock();
		}	
	}
	
	public List<XDownloadTask> elements() {
		try {
			lock.lock();
			return new LinkedList<XDownloadTask>(this.taskMap.values());
		} finally {
			lock.unlock();
		}	
	}
	
	/**
	 * Error counts as incomplete, so the result is true only when every task is in some other
	 * state; an empty manager returns true.
	 */
	public boolean isAllComplete() {
		try {
			lock.lock();
			for(XDownloadTask task : this.taskMap.values()) {
				switch(task.state()) {
				case STATE_DEFAULT:
				case STATE_PENDING:
				case STATE_DOWNLOADING:
				case STATE_PAUSED:
				case STATE_ERROR:
					return false;
				}
			}
			return true;
		} finally {
			lock.unlock();
		}		
	}
	
	public boolean isNetworkAvailable() {
		android.net.NetworkInfo ni = this.netManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null and this reports false.
		return (ni != null ? ni.isConnected() : false);
	}
	
	public void dump() {
		List<String> infos = new LinkedList<>();
		try {
			lock.lock();		
			// Gathers the strings under the lock and logs them after releasing it, so logging
			// never holds the task lock.
			for(XDownloadTask task : this.taskMap.values()) {
				infos.add(task.getProcessInfo());
			}
		} finally {
			lock.unlock();
		}	
		
		for(String info : infos) {
			XDLog.i("XDOWNLOAD", info);
		}
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getTickCount() {
		return this.tickCount;
	}
	
	/**
	 * Called for received data; it adds to both the running total and the current speed period
	 * under the statistics lock, apart from the task lock.
	 */
	void incRecvBytes(long bytes) {
		try {						
			this.staLock.lock();
			this.recvBytes += bytes;
			this.speedBytes += bytes;
		} finally {
			this.staLock.unlock();
		}
	}
	
	public long getRecvBytes() {
		try {
			this.staLock.lock();
			return this.recvBytes;
		} finally {
			this.staLock.unlock();
		}
	}
	
	public long getSpeed() {
		try {						
			this.staLock.lock();
			return this.speed;
		} finally {
			this.staLock.unlock();
		}
	}
}
